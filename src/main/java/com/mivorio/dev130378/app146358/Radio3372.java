/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls that drive a bound AudioService. The list is built from resource arrays or, when
 * they mark it expandable, loaded, expanded and saved by the Radio3372_PlaylistManager service,
 * whose results return as local broadcasts to PlaylistManagerReceiver. onStart binds the service
 * and registers the receivers, and onStop undoes both, while AudioServiceReceiver keeps title,
 * time and buttons in step with playback. Long-pressing a row offers track info through a progress
 * dialog and an info dialog, and setting the track as a ringtone, notification or alarm sound
 * behind a permission flow.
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
 * Activity for app's playlist.
 */
public class Radio3372 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted on the
     * music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Last text handed to setTrackTitle, kept even when no title view exists, so
     * onSaveInstanceState can store it under "StatusText" and onCreate can put it back; the
     * receiver compares it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; binding is asynchronous,
     * so each use first checks it for null and does nothing until the connection arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection; while it is null the context-menu cache actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it so it does not keep running
     * after the screen stops.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Root of the info dialog's layout, inflated in onCreateDialog(2); onPrepareDialog fills its
     * views and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, restored by onPrepareDialog; a fresh result resets it to
     * 0 so the dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the info dialog, written by setTrackInfo and carried across
     * recreation in the saved-instance bundle; a null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way, set when the info action is chosen and cleared by
     * showTrackInfo or a cancel; saved as "GettingTrackInfo" so a recreated screen knows a lookup
     * was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Task fetching info for trackInfoItem; it is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the html passed to the stream fetch listener's onError for codes -1 and -3; a live
     * stream whose uri equals this string is not fetched again and gets empty info. It is saved
     * and restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the resource arrays mark the playlist as expandable; the list then comes from the
     * playlist manager, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available; the
     * paths that act on it clear it, so it fires at most once.
     */
    private boolean autoPlayFirstTrack;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, null until the menu exists or when it was removed;
     * the progress spinner is shown as its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh began before the menu existed, so onCreateOptionsMenu starts the
     * spinner once refreshItem is available; kept across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh action; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; its OK and cancel clear it. A restored true value also
     * makes onCreate load the saved playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays -1 until onCreate fills it from AppResources.getThemeId; it feeds
     * AppResources.getAppName for the fallback share text.
     */
    int appNameId = -1;
    /**
     * The requested sound type (1 ringtone, 2 notification, 3 alarm, matching the context-menu
     * groups) and the row index, kept while permission dialogs and system screens run; -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the controls; applyControlColor replaces it with the toolbar theme's colour or the
     * swatch's colour.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBound turns true only in onServiceConnected, while bindingAudioService marks a
     * bindService call already made, so onStart does not bind again before the connection arrives;
     * onStop resets both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    /**
     * These flags decide which entries the context and options menus offer and which context
     * actions onContextItemSelected accepts.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = true;
    private boolean shareActionAlways = true;
    /**
     * Visibility the blink tick applies next; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its thread, so runnables posted here change dialogs on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to play once the list and the service are both ready, read from the launch intent's
     * "AutoPlayTrack" extra on a fresh start only; -1 means none, and it is reset to -1 after the
     * first attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService once bindService completes, adopts or hands over the playlist, and
     * then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance arrives through the binder's serviceReference; later lines
            // check it for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            updatePlaybackControls();
            // A paused track of this playlist makes the elapsed time blink, as a Paused broadcast
            // would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service that already holds tracks keeps them unless they match this screen's
                // list; a matching list is adopted from the service so both share one object with
                // its current index and state, and the adapter is rebound to it. A non-matching
                // list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it takes this screen's playlist without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit row from the launch intent wins over auto-playing track 0; the
                // return skips the first-track branch, whose flag is cleared here as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService used by the cache actions and CacheStateTask; on connection
     * it selects one cache file and then merges a second one named after this screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio3372_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect also drops the playlist load task reference.
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each BlinkTimer tick applies blinkVisible and then flips it, so successive ticks
            // alternate VISIBLE and INVISIBLE; stopBlinking forces the view back to VISIBLE.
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

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position once per run and reschedules itself one second later only while
            // the service reports playing, so the loop ends by itself on pause or stop;
            // updatePlaybackControls starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none: the clock shows "0:00" while
                    // the bar still receives -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio3372.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the clock is updated and the next run is posted on the
                // clock view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio3372.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share message for one item: the title followed by whichever of artist, album and
     * year are present, comma separated in parentheses, plus the uri for remote items. For example
     * title "Dawn", no artist, album "Live" and year "1999" give "Dawn (Live, 1999)". With no
     * title the uri alone is used, and with neither the empty text is still wrapped in the
     * listening_to string.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only remote items get their uri appended after a space; local items share the
                // title text alone.
                text = item.isRemote() ? title + " " + item.uri : title;
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the set-as-sound flow, run once write-settings access is in place. It
     * records the pending type and row first, because the rationale dialog and the system prompt
     * finish asynchronously and onRequestPermissionsResult reads them back. The request code is
     * the menu type itself (1, 2 or 3), which tells the result handler which sound to set.
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user to
            // confirm; declining or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than type; it holds the same
                                        // value, set at the top of the method.
                                        ActivityCompat.requestPermissions(Radio3372.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed, so the system prompt appears straight away with the type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the menu types map to sound types, with 3 (alarm)
            // becoming 4, the value getSoundTypeName and SetRingtoneService receive for an alarm.
            switch (type) {
                case 1:
                    setItemAsSound(index, 1);
                    break;
                case 2:
                    setItemAsSound(index, 2);
                    break;
                case 3:
                    setItemAsSound(index, 4);
                    break;
                default:
                    break;
            }

            // The flow ends here on the granted path, so the pending values go back to -1.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylistFromFile(long maxAge) {
        // Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
        // milliseconds; onCreate and onRestart pass 86400000 (one day), and onCreate passes 0
        // while a track-info dialog is being restored. The outcome arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter triggers a fresh expand.
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.action.LOAD", null, this,
                Radio3372_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3372_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // the pending lookup is over, as at the start of showTrackInfo
    void flushUrlToTrackInfoMap() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // a new result opens scrolled to the top, as in showTrackInfo
    void updateTrackInfoFromCast() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the info dialog's views when showDialog(2) shows it; nothing to do before
    void updateTrackInfoItems() {
    }

    /**
     * Shows fetched info for an item; the lookup state is cleared at once, and the dialog work is
     * posted to the handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it afresh for the next lookup; dialog 2 is then filled by
                    // onPrepareDialog from the fields set here.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's, which may be different
     * objects, stores its name under "PLAYLIST_MODE" with a synchronous commit, and shows the
     * message only when it is non-empty; the options menu passes null to change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern for repeat mode, except that the service is updated through its setter and the
     * name is stored under "REPEAT_MODE".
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
            SharedPreferences.Editor editor = preferences.edit();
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
     * Fills the info dialog's fields from an item and optional stream info. With real info, a
     * five-line block lists status (online when status is non-zero), current and unique listeners,
     * peak listeners, maximum listeners and bitrate. With null or the empty() value the title is
     * the item's alone and the block is empty, so its section is hidden. Artist, album and year
     * are always blanked, which hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The current song follows the item title after two line separators: title "Morning"
            // and song "Blue" give "Morning", a blank line, then "Blue"; an empty song leaves
            // "Morning".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons, so it must branch on its which argument; a back press or
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces play only while the service is playing this same playlist; while
     * the service plays another list, the play button stays visible. Both buttons are looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the path is non-empty and the cache's local
     * file for it exists on disk; CacheStateTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * False for a null url, so a live stream without a uri is never fetched; otherwise true unless
     * the url equals the remembered html.
     */
    private boolean differsFromLastBad7Html(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * Write-settings step of the set-as-sound flow. Confirming opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues with the
     * storage step using the pending values stored here; declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Carries the current track and playback state of the service's playlist over to the given playlist.
     */
    private void syncPlaylistState(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list; with no service playlist the new
        // list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list does not match the current playlist field but is the same
                // playlist, the new list takes over the position: the service's index is used when
                // its item is the service's current item, otherwise the current item is looked up
                // in the new list by item and then by uri. For example, service index 4 pointing
                // at another item and the current item found at row 2 give the new list index 2. A
                // different playlist stops here without handing the new list over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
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
                    // An index of -1 or outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whether or not the index was.
                newPlaylist.playerState = audioService.getState();
            }
            // From here on the service plays from the new list object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Tints the play, pause and stop icons and the title and time texts. A colour of -1 means use
     * the text colour of the toolbar theme; if no theme is found the previous controlColor stays.
     * The secondary colour is the theme's accent, falling back to controlColor without a theme.
     * onCreate calls this with -1 and onToolbarSwatchReady with the swatch foreground.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }

        secondaryControlColor = this.controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.controlColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of the set-as-sound flow; type is 1, 2 or 4. It checks in order that external
     * storage is mounted, a playlist exists, the index names an item, the item is not a live
     * stream and, for ringtones only, that the device has telephony, showing a long toast and
     * stopping at the first failure. An item that passes is sent with its playlist folder and the
     * type to SetRingtoneService.
     */
    private void setItemAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds are allowed without
                    // it.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up only once and does nothing if the layout has no time view.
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
     * Plays a row through the service. The local current index is set first, so the playlist
     * handed to the service already points at the row. Nothing is started unless the adapter
     * returns an item for the index and the service reference is set, although the local index has
     * still moved.
     */
    private void playTrack(int index) {
        // Tell the service which playlist and item to play.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The play action goes out as a started-service intent with the row in TRACK_INDEX, so
            // playback does not depend on this screen staying bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes the next updatePlaybackControls fetch the now-playing
            // text again, since it sets the title only while this view is null.
            trackTitleView = null;
            // If the service is not already bound to this activity, bind it now.
            if (!audioServiceBound) {
                // The same intent doubles as the bind intent; once connected, onServiceConnected
                // refreshes the controls.
                bindingAudioService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    /**
     * Stores the text before touching the view, so statusText keeps it even when no title view
     * exists.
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
     * Resource name for a sound type: 1 ringtone, 2 notification, 4 alarm. Any other value,
     * including the menu's 3, throws IllegalArgumentException, so callers convert 3 to 4 first.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event", the lower-cased "Radio" plus a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the playlist again.
     */
    private void refreshPlaylist() {
        // Re-expands the playlist from resources through the manager service. A stub playlist
        // carrying the path, automatic source, current shuffle mode, repeat off and this class
        // name as id is registered as the manager's current playlist before the intent goes out;
        // the intent names the four resource arrays and the JSON file to save to afterwards. The
        // spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio3372_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio3372/radio_playlist_146358_130378_3372";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio3372_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio3372_track_files);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio3372_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio3372_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio3372_track_types);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3372_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Populates the list or updates its contents, then starts any pending auto-play.
     */
    private void populateList() {
        // Binds the playlist to the list, restores its scroll row and then tries any pending
        // auto-play.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist so the RecyclerView
        // keeps the same adapter.
        if (recyclerView.getAdapter() == null) {
            // List does not have an adapter; create and set one.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio3372));
        } else {
            // List already has an adapter; just replace the data.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            // Scrolls to the row stored by saveListPosition, 0 when nothing has been stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both; whichever of this method and onServiceConnected finds both ready
        // performs it.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only when the service is stopped, or paused on a different playlist;
            // a paused track of this same playlist is left for the user to resume. The row request
            // is consumed either way.
            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without a row request, track 0 plays only when autoPlayFirstTrack asks for it.
            if (!autoPlayFirstTrack) {
                return;
            }
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                playTrack(0);
            }
        }
        autoPlayFirstTrack = false;
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes, separate from the
     * per-activity getPreferences(0) that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", 0);
    }

    /**
     * The screen's playlist decides first, then the bound service, and SEQUENTIAL when neither
     * exists; a playlist whose mode field is null returns null.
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

    // Save the index of the currently visible track.
    private void saveListPosition() {
        // Stores the first fully visible row, treating -1 (no row fully visible, as with an empty
        // list) as 0, together with the playlist's player state name and current index. commit()
        // writes synchronously, which suits being called from onPause.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped; the playback UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only phone type 0, PHONE_TYPE_NONE,
     * reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows progress on the Actionbar <i>refresh</i> menu item.
     */
    private void startRefreshProgress() {
        // With no menu yet, the flag defers the spinner until onCreateOptionsMenu runs.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a stop before the menu exists cancels a pending spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Refreshes title, time and buttons only when the service holds this playlist. With a current
     * track the title is fetched only if the title view is not cached yet, the time comes from the
     * service position with -1 shown as "0:00", and the one-second progress loop starts while
     * playing; without one the clock shows "0:00".
     */
    private void updatePlaybackControls() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist through the manager service. The intent carries only the file name; the
     * playlist itself is handed over by setCurrentPlaylist, which has to happen before the intent
     * is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.action.SAVE", null, this,
                Radio3372_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio3372_playlist.json");
        Radio3372_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the time visible after stopping, whatever phase the blink was in; with no time view
     * nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Zeroes the seek bar, finding it on first use, and the clock.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Negative indexes do not name a row and are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, both read back in
     * onContextItemSelected. An invalid index gives an empty menu; a null item gets a generic
     * header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Add the track title to the menu header.
                menu.setHeaderTitle(item.title);

                // Add track information option.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add option to share the selected track.
            if (shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio3372_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a string array resource.
     */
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
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is not used; access
     * is checked again, and when granted the storage step continues with the pending type and row,
     * both of which must still be set. Without access the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback controls; player type 3 is passed wherever the service is addressed
     * here.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands the screen's playlist to the service and starts its current
                        // index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
                    // playlist or mode as OFF.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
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
                }

                case R.id.prev:
                    // When the service holds this list it moves the track itself; otherwise only
                    // the local current index steps and the list is redrawn, without starting
                    // playback. The next button below follows the same rule.
                    if (isPlayingThisPlaylist()) {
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
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs the action chosen in a row's context menu; the item id is the row index and the group
     * id the action. Any group listed in the switch that does not return earlier breaks to the
     * final return true, so it counts as handled even when nothing was done; only unlisted groups
     * and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Groups 1, 2 and 3 go through requestWriteSettingsPermission first when
                        // write-settings access is missing, otherwise straight to the storage
                        // step.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermissionAndSet(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemId);
                                if (item != null) {
                                    String text = getShareText(item);
                                    // The same fallback to the app name is used by the
                                    // options-menu share.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppResources.getAppName(this, appNameId)) : text;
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
                                return true;
                            }
                        }
                        break;
                    // Group 11 downloads a track and plays it when the download completes. The
                    // play intent carries row, player type, playlist id, manager action prefix,
                    // title and a pending intent that loads the saved playlist. Live streams and
                    // non-downloadable items are skipped.
                    case 11:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next(),
                                // so the load and play intents are not merged with each other or
                                // with earlier ones.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio3372_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                                }
                                Intent loadIntent = Radio3372_PlaylistManager.createLoadIntent(this, "Radio3372_playlist.json");
                                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A connected cache service is called directly; otherwise the
                                    // same download is requested by starting AudioCacheService
                                    // with the uri, autoplay flag and pending intent as extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Group 12 downloads without autoplay, again directly or by intent.
                    case 12:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    // Group 13 cancels a download and needs a connected cache service.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Groups 16 and 17 pause or stop only when the row is the service's current
                    // track in this playlist.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    // Group 18 rewinds a track: the service's current track is reset and its
                    // cached progress set to 0; another row only has its cached progress zeroed,
                    // which needs the cache service.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean updated = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.reset();
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(playlist.getItemUri(itemId), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(itemId), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached file, directly or through a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item.uri);
                                    return true;
                                }
                                Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                // Group 6: remembering the item and showing progress dialog 3 makes
                // onPrepareDialog start the info lookup.
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen: super.onCreate sets the content view through setContentView(), the
     * controls stub is inflated and wired, the list gets a linear layout, saved state is restored,
     * the playlist is loaded or built, and the controls are tinted from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio3372_activity_title);

        // The music_controls stub is replaced by the radio_controls layout; with NO_ID as inflated
        // id, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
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

        // Fixed size tells the RecyclerView that changes to its content do not change its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppResources.getThemeId(this);
        }

        boolean trackInfoPending;
        // A pending lookup saved as GettingTrackInfo counts like an open info dialog, so the
        // playlist is then loaded with a max age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Title, menu and expandability flags come back too, so the spinner and refresh action
            // survive rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        /** Handle any intent sent to this activity. */
        Intent intent = getIntent();
        // The launch intent is read only on a fresh start, so rotation does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // If the manager is already expanding, its broadcast will deliver the list, so no new load
        // is started.
        if (!Radio3372_PlaylistManager.isExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio3372_track_types, R.array.Radio3372_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Expandable lists come from the saved file, accepted if no older than one day
                // (86400000 ms), or with max age 0 while a track-info dialog is being restored.
                loadPlaylistFromFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Fixed lists are built directly from the four resource arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio3372/radio_playlist_146358_130378_3372";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio3372_track_files,
                        R.array.Radio3372_track_titles,
                        R.array.Radio3372_track_descriptions,
                        R.array.Radio3372_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                populateList();
            }
        } else {
            // A recreated screen keeps its restored flags; only a fresh one recomputes them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio3372_track_types,
                        R.array.Radio3372_track_files);
            }
            if (Radio3372_PlaylistManager.isLoading(this)) {
                startRefreshProgress();
            }
        }

        // Set volume control stream so that pressing volume buttons changes
        // the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // colour.
        applyControlColor(-1);
    }

    /**
     * Creates the two managed dialogs; the framework keeps each until removeDialog and calls
     * onPrepareDialog before every show. Dialog 2 shows track info in the view kept in
     * trackInfoView, and its OK and cancel both mark it closed. Dialog 3 is an indeterminate
     * progress dialog shown during the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running lookup and removes the dialog so the next
                        // lookup gets a fresh one; with no task running, only the dialog closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. Share is forced to always show with its icon, or removed when
     * shareActionAlways is false. The refresh item is kept only when needRefreshAction is set, and
     * a spinner deferred by startRefreshProgress starts now. The superclass's three-argument
     * variant finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share action always.
        if (shareActionAlways) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            // Without a refresh action the field stays null, so startRefreshProgress only sets its
            // deferred flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it does not deliver into a destroyed screen; the
        // service reference is dropped here rather than in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs an options-menu action and falls back to the superclass for anything it leaves
     * unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before re-expanding so the new list scrolls back to it.
            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items act only with a playlist and change the mode silently.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Share prefers the service's now-playing text, unless it is the no_track string,
                // and appends the uri of a remote current item; without a current track it uses
                // the playlist's current item. Empty text falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppResources.getAppName(this, appNameId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items change the mode but report unhandled, so the superclass still sees
            // them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here captures the list position and player state every time the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before it is shown. For 2, and only while showingTrackInfo holds,
     * each section's heading, divider and text appear together when its string is non-empty and
     * disappear together otherwise. For 3, showing the progress dialog starts the lookup for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(R.string.track_has_no_title);
                    }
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
                        // The scroll is posted so it applies after the dialog has been laid out.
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
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are fetched with StreamInfoTask unless their uri equals
                // lastBad7Html, in which case empty info is shown without a request.
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad7Html(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.FetchListener streamListener = new StreamInfoTask.FetchListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int responseCode) {
                                // Codes -1 and -3 remember the html; every error still shows the
                                // dialog, with empty info.
                                switch (responseCode) {
                                    case -3:
                                    case -1:
                                        lastBad7Html = html;
                                }
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // Other items are read through TrackInfoReadyListener, by AssetInfoTask for assets
                // and by RemoteInfoTask otherwise.
                trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoReadyListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the uri when the folder is
                        // non-empty; folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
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
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to look up, so the progress dialog is removed in a
            // posted runnable, after this prepare call returns.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage-permission answer; the request codes are the menu types 1, 2 and 3,
     * with 3 mapped to sound type 4. A denial or an empty result sets nothing, and the pending
     * values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists on return to the screen: an EXPANDED status from the manager leads
     * to a new expand, SAVED to a reload accepting a file up to one day old, and any other status
     * to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio3372_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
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
        // Marks that the instance is being kept for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending lookup item, the remembered html, the dialog texts
     * and flags, the menu state and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog only while it is open; otherwise none is stored
        // and onCreate restores 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service if no bind is made or pending, registers the three local receivers
     * and refreshes the controls; the preferred player type is re-read on each start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindingAudioService) {
            bindingAudioService = true;
            // The START action with player type 3 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receiver to handle changes to the playback state.
        if (audioServiceReceiver == null) {
            // Receivers are registered only while null, and onStop unregisters and nulls them, so
            // each start and stop pair registers once.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Covers a service that is already bound, where no connection callback or broadcast will
        // arrive to set up the controls.
        updatePlaybackControls();
    }

    /**
     * Undoes onStart. Expandable playlists are saved unless the manager is already saving, the
     * cache task is cancelled, the service is unbound only after a completed bind, and the
     * receivers are unregistered. The cached title and seek bar views are dropped so they are
     * looked up again, and the null title view makes the next updatePlaybackControls fetch the
     * title afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Radio3372_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingAudioService = false;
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
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * A background of -1 keeps the current controls background; the foreground is passed on
     * unchanged, and -1 there makes applyControlColor use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the base activity to set the layout that the findViewById calls in onCreate rely
     * on.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Activity's local BroadcastReceiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the screen
         * is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Listens for changes to the playlist manager status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results: a loaded or expanded list replaces the screen's
         * playlist, NOT_LOADED triggers a new expand, and an expanding error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows the new list only
                // if it has none or its list matches the old one, so a service playing another
                // list is not switched.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The old list's repeat mode and the current shuffle mode are read before the swap
                // so the new list inherits them.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list keeps our repeat mode and takes the current shuffle mode, then
                // inherits the service's position. It is saved back so those changes persist.
                Playlist loadedPlaylist = Radio3372_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);

                    // Populate the list or update its contents.
                    populateList();

                    // Save changes to the current playlist.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls and restarts blinking for a paused track, since no
                    // state broadcast follows a list swap.
                    updatePlaybackControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved file, so the list is rebuilt from resources.
            if ("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio3372_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);

                    // Populate the list or update its contents.
                    populateList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner even when the manager delivered no playlist.
                stopRefreshProgress();
                return;
            }
            // Only ERROR is acted on here, and PLAYLIST_SAVED needs nothing; Enum.valueOf throws
            // for a status name that is not a PlaylistStatus constant.
            if (!"com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app146358.Radio3372.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expanding error affects the screen, by ending the refresh
                        // spinner; save and load errors change nothing.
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

    /**
     * Activity's local BroadcastReceiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for changes to the playback state,
     * such as starting, stopping, next track, etc.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from playback broadcasts, ignoring all of them unless the service
         * holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with Enum.valueOf, which throws on a missing or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and buttons and blanks the title unless it already
                    // shows the no_track string.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the controls, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Make sure the playback state indicator is updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show a playback indicator, so the whole list is redrawn on every state
                // change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A seek jumps the bar and clock to the reported position, 0 when the extra is absent.
            if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a non-empty text arriving while
                // stopped, with a real title on screen, blanks the title instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs nothing here; ERROR puts its message in the title.
            if (!"com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files and the player.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Read without a null check, so it must be assigned before the task runs.
         */
        Radio3372 activity;

        /**
         * Runs on a background thread and returns whether any cache entry changed, checking
         * isCancelled between rows so a cancel from onStop ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // readable is network availability and writable a Wi-Fi connection; a downloaded
                // flag is kept only when readable holds and the cached file exists.
                boolean readable = NetworkState.isAvailable();
                boolean writable = NetworkState.isWifiConnected();
                // With the service bound, play states are reconciled too; without it only the
                // download flags.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist AudioItem.empty() is used as the current item, so no
                    // row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded flag without a usable file is cleared, e.g. a row
                                // flagged downloaded whose file is gone gets setDownloaded false;
                                // a DOWNLOADED state without the flag either sets the flag when
                                // the file is usable or falls back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(readable && activity.isCachedFileAvailable(url))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (readable && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // On Wi-Fi, queued items that are downloadable and not live
                                // streams start downloading.
                                if (writable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // PLAYING or STREAMING on a row that is not the service's
                                    // current track in this playlist becomes STOPPED.
                                    activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and keeps its state otherwise.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.updateStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (readable && activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && activity.isCachedFileAvailable(url)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a change from a run that was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
