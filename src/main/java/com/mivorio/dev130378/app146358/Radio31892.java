/*
 * Drives a radio playlist screen: it gets a list of tracks, shows it in a RecyclerView, sends
 * play, pause and stop requests to a bound AudioService as intents, and mirrors the service's
 * state from local broadcasts. Loading, expanding and saving the list run in
 * Radio31892_PlaylistManager; the Playlist is handed over through that class's static
 * loaded-playlist slot around each request and the reply broadcast. onStart binds and registers
 * the receivers, and onStop undoes both, so screen updates only flow between those two calls.
 * Track details are fetched by background tasks behind progress dialog 3 and shown in dialog 2.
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
 * The activity is its own click, item-click and context-menu listener, so the buttons and the
 * PlaylistAdapter call straight back into this instance.
 */
public class Radio31892 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Both are set in onCreate. The layout manager is also used to store and restore the scroll
     * position under the listIndex preference.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced as a whole when the playlist manager reports a
     * load or an expansion. When the service already plays the same list, onServiceConnected swaps
     * in the service's own object, so later index or mode changes here also change what the
     * service plays.
     */
    private Playlist playlist;
    /**
     * -1 means not resolved yet. onCreate fills it from AppResources.getThemeId, and it is later
     * passed to AppResources.getAppName for the fallback share text.
     */
    int appColor = -1;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects. bindRequested
     * is tracked separately so that onStart does not bind a second time while the first bind has
     * not connected yet.
     */
    private boolean serviceBound = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags decide which context menu entries are added and whether a selected entry is
     * acted on. As initialised here, only sharing is offered next to track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists. It is saved
     * across recreation and compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped on each blinkTimer tick, so the current-time text flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed, so it posts to the thread that created the
     * activity. Callbacks from background tasks use it to change fields and dialogs on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed and
     * reset to -1 by whichever of refreshTrackList or onServiceConnected first has both a list and
     * a service.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Initial values only. applyThemeColor overwrites them at the end of onCreate and again when
     * the toolbar swatch is ready.
     */
    private int themeColor = -536870913;
    private int themeAccent = -536870913;
    /**
     * Static, so one helper is shared by every instance of this screen. It is only asked whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * The track-info AsyncTask that is running, if any. Callbacks clear it when they report back,
     * so cancelling dialog 3 or destroying the activity only cancels a live task.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose details are being fetched. It is saved as a Parcelable, so after recreation
     * onCreate counts the info view as showing and reloads the playlist with a zero maximum age.
     */
    AudioItem pendingItem;
    private PlaylistLoadTask loadTask;
    /**
     * Whether the track resources describe a list the manager service must expand. It picks the
     * asynchronous load path in onCreate over the inline build, and it decides whether onRestart
     * refreshes and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Set just before bindService and cleared in onStop, so a bind in flight is not repeated.
     */
    private boolean bindRequested = false;
    /**
     * Whether the refresh menu item is kept. Only expandable lists set it.
     */
    private boolean refreshNeeded;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Requests a fresh expansion. The expander gets only the path, modes and id; unlike the inline
     * build in onCreate, fromResources is not called, and the four resource array ids travel in
     * the intent instead. The manager is also asked to save after expanding. The result comes back
     * as a PLAYLIST_EXPANDED or ERROR broadcast, which is why the spinner started at the end is
     * stopped by the receiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio31892_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio31892/radio_playlist_146358_130378_31892";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id; onCreate's inline build uses the same id, so
        // both paths produce lists with one identity.
        playlistExpander.id = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        // The intent carries no playlist, so the list is handed to the manager through its static
        // slot before the service starts.
        Radio31892_PlaylistManager.setLoadedPlaylist(newPlaylist);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31892_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31892_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31892_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31892_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio31892_playlist.json");
        // Asks the manager to save the expanded list as well, so a later load can read the file.
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Puts the current list in the manager's static slot and asks its service to write it to
     * Radio31892_playlist.json. onStop and the PLAYLIST_LOADED branch of the receiver call this.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.action.SAVE", null, this, Radio31892_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio31892_playlist.json");
        Radio31892_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the saved JSON, sending maxAgeMillisecs as the MAX_AGE_MILLISECS
     * extra. The reply is PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which
     * makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.action.LOAD", null, this, Radio31892_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio31892_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Shows the current list, scrolls to the saved row, then serves any autoplay request. It runs
     * after each load or expansion and after the inline build in onCreate, and does nothing before
     * the RecyclerView exists.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap its playlist, so the adapter object and its listeners are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31892));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Jump to the position where the user last left the screen.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState in onPause and before a refresh; with no
            // stored value the list scrolls to row 0.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If a track has been selected for autoplay, play it now
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another list, so a
            // track of this list that is already playing or paused is not restarted. Example:
            // autoPlayTrack is 4 and the service is paused on this same list, so nothing plays,
            // but the request is still cleared.
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Player settings live in a preferences file with a fixed name, not in this activity's own
     * getPreferences file. Repeat and shuffle choices are written here.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode by precedence: this screen's list first, then the service's current
     * mode, then SEQUENTIAL. Example: before any list or service exists, expandPlaylist and the
     * shuffle button both see SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Looks the view up on first use and keeps it. If the layout has no time_current view, the
     * text is dropped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is set before the view lookup, so the text is kept for onSaveInstanceState even
     * without a view. titleView is cleared in onStop and playTrack, which forces a fresh lookup on
     * the next call.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Runs in onPause and before a manual refresh. It stores the first fully visible row plus,
     * when a list exists, its player state and current index. commit writes synchronously, so the
     * values are on disk before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save the playback state so the user can return to this spot later
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example when one row is
            // taller than the list, and row 0 is stored instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Without a TelephonyManager the device counts as phone-capable; only PHONE_TYPE_NONE returns
     * false. That hides the ringtone menu entry and stops setItemAsSound from setting a ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws, so
     * callers must pass one of the three types.
     */
    private String getSoundTypeName(int rtype) {
        int nameRsrc = R.string.notification_sound;
        switch (rtype) {
            case RingtoneManager.TYPE_RINGTONE: nameRsrc = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameRsrc = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: nameRsrc = R.string.alarm_sound; break;
            // The throw also shows that the initial value of nameRsrc is never returned for an
            // unknown type.
            default: throw new IllegalArgumentException("Invalid type: " + rtype);
        }
        return getString(nameRsrc);
    }

    /**
     * Formats an item for sharing as the listening_to string around "title (album, artist, year)".
     * Only non-empty parts are listed, separated by commas, and the parentheses are left out when
     * all three are empty. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)". A null item yields listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackText = title;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The nested branches only place commas between parts that exist. Example: album
                // and year without artist gives "Song (Album, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = trackText + " (";
                    if (hasAlbum) {
                        trackText = trackText + album;
                        if (hasArtist) {
                            trackText = trackText + ", " + artist;
                            if (hasYear) {
                                trackText = trackText + ", " + year;
                            }
                        } else if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText = trackText + artist;
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (hasYear) {
                        trackText = trackText + year;
                    }
                    trackText = trackText + ")";
                }

                // Remote items also carry their URI, separated by a space from the title text.
                if (item.isRemote()) {
                    if ((trackText.length() > 0)) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + item.uri;
                }
            } else {
                // With no title the URI alone is used, and it is not appended a second time. An
                // item with neither title nor URI leaves trackText empty.
                final String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        // All branches end here, so the returned text is always built from the listening_to
        // template.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Keep the request code (1 ringtone, 2 notification, 3 alarm) and the list position across the
     * permission dialogs and the settings screen; -1 means nothing is pending. They are reset once
     * a request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * First step for the sound actions when the app may not write system settings. After a
     * confirmation it opens the system write-settings screen for this package with request code
     * 50; onActivityResult then checks the saved codes and resumes with requestSetRingtone.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons, so the button code decides. Anything
                        // other than OK clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI takes the user straight to this app's entry
                                // instead of the full list of apps.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Second step: WRITE_EXTERNAL_STORAGE must be granted before setItemAsSound runs. If it is
     * granted, the action runs at once; otherwise the request uses requestCode (1, 2 or 3) as the
     * permission request code, so onRequestPermissionsResult can map the answer back to a sound
     * type.
     */
    private void requestSetRingtone(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;

        // The pending codes are stored on entry so both the rationale dialog and the system
        // permission result can reach them later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The permission has not been granted.
            // Check if we should show an explanation.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Inform the user why the permission is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds the requestCode set on
                                        // entry, because only the decline and cancel paths reset
                                        // it.
                                        ActivityCompat.requestPermissions(Radio31892.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                // No explanation needed; the result is handled in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm. An unknown
            // code does nothing but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Checks run in order before SetRingtoneService is asked to set the sound: external storage
     * must be mounted, a list must exist, the position must hold an item, live streams are
     * refused, and a ringtone needs telephony. Each failure ends with a toast instead of an
     * exception.
     */
    private void setItemAsSound(int position, int rtype) {
        // Make sure external storage is mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(rtype)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;
            // An out-of-range position leaves item null and leads to the
            // could-not-get-selected-item toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(rtype)), Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony; only the ringtone type is refused here.
                    if (!isPhoneCapable() && rtype == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the type travel as extras. The service's
                    // answer arrives as a RINGTONE_SET or ERROR broadcast, which
                    // SetRingtoneReceiver is registered for.
                    final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", rtype);
                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * -1 means the text color of the toolbar theme is used. If that theme attribute cannot be
     * resolved, themeColor keeps its previous value. The accent is then derived from themeColor,
     * and the same color tints the play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColor(int newColor) {
        int color = newColor;
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // The accent starts as the base color, so it stays equal to it when the toolbar theme
        // cannot be resolved.
        themeAccent = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        // Each view is looked up again on every call, so controls that are absent from the
        // inflated layout are skipped.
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
     * True when the service's list has the same identity as this screen's list, in any play state.
     * Most screen updates and AudioServiceReceiver depend on it, so playback of another list is
     * not shown here.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite only exists from API 23; on older versions the method reports true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * A bound cache service is needed to resolve the local path. With no service, or a null or
     * empty name, the file counts as absent.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    // Brings a freshly loaded playlist in line with the one the audio service is playing.
    private void syncWithPlayingPlaylist(Playlist newPlaylist) {
        // When the service has a list, newPlaylist takes over its current index and state and is
        // installed as the service's list; when the service has no list, newPlaylist is installed
        // without those steps.
        if (audioService != null && newPlaylist != null) {
            final Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // The index is carried over only when the playing list no longer matches the
                // screen's old list. If the playing list also has a different identity from
                // newPlaylist, the method returns and the service is left untouched.
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The playing index is trusted only if that slot still holds the service's
                    // current item; otherwise the item is found in newPlaylist by equality, then
                    // by URI. Example: the service plays item X, which sat at index 2 but is at
                    // index 5 in the new list, so indexOf returns 5.
                    int trackIndex = playingPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // -1, meaning the item was not found, leaves newPlaylist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state keeps the list's playerState in step with the live service;
                // savePlaybackState later stores it.
                newPlaylist.playerState = audioService.getState();
            }
            // From here on the service plays the freshly loaded object, so this screen and the
            // service share one current index.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asked of the shared static helper with this screen and the "material" key.
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio31892_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Only the first result is checked, because every request here asks for a single permission.
     * The position comes from pendingPermissionCode, stored before asking. The pending fields are
     * cleared for every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A denied or empty result, which happens when the request is interrupted, does
                // nothing further.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int position = pendingPermissionCode;
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int position = pendingPermissionCode;
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final int position = pendingPermissionCode;
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing here ends the request whether it was granted or not.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. resultCode is not
        // read; the permission is checked again instead.
        if (requestCode == 50) {
            // On success the storage-permission step follows with the saved codes; otherwise the
            // request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestSetRingtone(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * -1 means no swatch color: the controls keep their background, but applyThemeColor still runs
     * and derives its own color when swatchBodyTextColor is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchBodyTextColor) {
        // The color is also kept in the toolbarColor field.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(swatchBodyTextColor);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout; onCreate fills its music_controls stub with the radio
        // controls.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent screen classes, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio31892_activity_title);

        // The controls layout is inflated into the music_controls stub. setInflatedId(NO_ID) keeps
        // the inflated layout's own id, and a null inflate result hides the stub.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(android.view.View.NO_ID);
            final View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(android.view.View.GONE);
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

        // The list must exist before any playlist path runs, because refreshTrackList returns
        // early without it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value set before this line would be kept.
        if (appColor == -1) {
            appColor = AppResources.getThemeId(this);
        }

        boolean trackInfoShowing = false;
        // Restores the info dialog text, the stashed stream URL, the scroll offset and the refresh
        // flags. A saved pendingItem means a fetch was running, which counts as info showing, so
        // the reload below asks for a zero maximum age.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoShowing = true;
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
            // refreshRunning records that the refresh spinner was wanted; onCreateOptionsMenu
            // applies it again once the menu exists.
            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // AutoPlayTrack is only read on a fresh launch; after recreation the launching intent
        // still carries the extra, and ignoring it stops the track from starting again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; the broadcast
        // for the running job delivers the list. The spinner is shown only for an expansion.
        if (Radio31892_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio31892_track_types, R.array.Radio31892_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio31892_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // The list is checked from the track type and file arrays to see whether it needs the
            // manager service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio31892_track_types, R.array.Radio31892_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86,400,000 ms is 24 hours. 0 is sent instead while track info is showing or was
                // being fetched.
                long expirationPeriod = 86400000L;
                if (showingTrackInfo || trackInfoShowing) {
                    expirationPeriod = 0;
                }
                loadPlaylist(expirationPeriod);
            } else {
                // Lists that need no expansion are built here from the four resource arrays, with
                // the same path, id and modes as expandPlaylist, and shown at once without any
                // broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio31892/radio_playlist_146358_130378_31892";
                playlistExpander = playlistExpander.fromResources(this, R.array.Radio31892_track_files, R.array.Radio31892_track_titles, R.array.Radio31892_track_descriptions, R.array.Radio31892_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getPlayOrder();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshTrackList();
            }
        }

        // While this screen is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the control color from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch color.
        applyThemeColor(-1);
    }

    /**
     * Coming back from the background refreshes an expandable list based on the manager's last
     * status: after an expansion it expands again, and after a save it reloads with the 24-hour
     * limit. Any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are reset only on this path, and only for expandable lists.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus ps = Radio31892_PlaylistManager.getStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Autoplay of track 0 when set; every path that serves it resets it to false.
     */
    private boolean autoPlayPending;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last stream URL whose status page failed with code -1 or -3. Dialog 3 does not query that
     * URL again. volatile makes a write from any thread visible to those checks.
     */
    volatile String lastBadHtml;

    /**
     * The inflated info layout of dialog 2, kept so onPrepareDialog and onSaveInstanceState can
     * reach its views.
     */
    private View trackInfoView;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The scroll offset is read from the live dialog only while info is showing; otherwise no
        // offset is written, and restoring then gives 0.
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The ScrollView is looked up by id inside the dialog layout, not in the activity layout.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshRunning);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made on another screen takes effect when this one
        // returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, when
        // serviceBound is still false. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            // Start the audio playback service
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this process reach them.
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
            // Covers every reply of the playlist manager; PLAYLIST_SAVED is in the filter but no
            // branch of PlaylistManagerReceiver acts on it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this does nothing; the connection callback runs it again.
        refreshPlaybackUi();
    }

    private boolean retainingInstance;
    /**
     * On connect it takes the service from the binder, updates the controls, restarts blinking if
     * this list is paused, then reconciles lists: a service with an empty list gets this screen's
     * list, and a service already on the same list becomes the source. Any autoplay request is
     * served last, once the service exists.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; get() returns the live instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Blinking resumes only when the service is paused on this list.
            final boolean paused = (audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused);
            if (paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist playingPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list without
                // starting playback.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    // From here on, index changes made on this screen also change the service's
                    // list.
                    playlist = playingPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }

                // Unlike refreshTrackList, this path plays whatever state the service is in.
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
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Selects the shared cache file and merges this screen's own cache file into it; cacheBound
     * tracks the connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // selectFile runs before mergeCache, so the merge goes into the shared file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio31892_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Each tick flips the time text between shown and hidden. AudioServiceReceiver stops the timer
     * and forces the text visible on Preparing, Stopped and Playing, so the text is never left
     * hidden after a pause ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(android.view.View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(android.view.View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position while it plays, updating the seek bar when one exists and always
     * the time text. -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The runnable posts itself again after 1000 ms only while the service is
                        // playing, so polling stops by itself after a pause or stop.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int progress = audioService.getPosition();
                    if (progress != -1) {
                        String durationText = TimeFormatter.format(progress);
                        setCurrentTimeText(durationText);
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
     * Redraws the controls from the service, but only while it plays this list. With a current
     * track it shows the position and starts polling when playing; without one it shows 0:00. The
     * play or pause button is chosen in both cases.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            boolean playing = audioService.hasCurrentTrack();
            if (playing) {
                if (titleView == null) {
                    // The now-playing text is only read when no title view has been found yet;
                    // playTrack and onStop clear titleView to force this.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                String durationText = "0:00";
                if (progress != -1) {
                    durationText = TimeFormatter.format(progress);
                }
                setCurrentTimeText(durationText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean refreshRunning;
    private MenuItem refreshMenuItem;

    /**
     * refreshRunning means the spinner is wanted but has no menu item to sit on yet. Once the item
     * exists the spinner is attached and the flag cleared, and onCreateOptionsMenu calls this
     * again while the flag is set. Example: an expansion started from onRestart before the menu
     * exists sets the flag, and the menu then shows the spinner.
     */
    private void showRefreshAction() {
        refreshRunning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshRunning = false;
        }
    }

    /**
     * Clears the flag even without a menu item, so a later menu creation does not show a spinner
     * that is no longer wanted.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshRunning = false;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * plays this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean playingThis = (playing && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(android.view.View.GONE);
            } else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int listIndex) {
        // A negative index, such as RecyclerView.NO_POSITION for a row being removed, is ignored.
        if (listIndex < 0) {
            return;
        }
        playTrack(listIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names its action and its item id carries the list position, which
     * onContextItemSelected reads back. Group 6 is track info; groups 1 to 4 are ringtone,
     * notification sound, alarm sound and share. An invalid index gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                // The header shows the track title; when the slot holds no item, a generic title
                // is used and track info is left out.
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching the refusal in setItemAsSound.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem childItem) {
        // The item id is the list position set when the menu was built.
        final int position = childItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(childItem);
        }

        Intent shareIntent = null;
        // Handled groups return true. Unknown groups and the -1 id go to the superclass.
        switch (childItem.getGroupId()) {
            case 1:
                // Sound actions need write access to system settings first, then storage
                // permission. Each step carries the code (1, 2 or 3) and the position forward.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Shares the same text as buildNowPlayingText; an empty result falls back to
                // listening_to with the app name. A failed lookup shows a toast and sends no
                // intent.
                if (shareAllowed) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String trackText = buildNowPlayingText(item);
                            // buildNowPlayingText only returns empty text when the listening_to
                            // template itself produces it.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, AppResources.getAppName(this, appColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info: the item is kept as pendingItem and progress dialog 3 is shown; its
            // onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PLAY intent for AudioService carries the position, player
            // type, list id, optional title and a PendingIntent that reloads the playlist file. It
            // is wrapped in a PendingIntent and given to the cache service with the download.
            // Without a bound cache service the same request goes out as a DOWNLOAD intent with
            // AUTOPLAY set. Live streams and items that cannot be downloaded are ignored.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Distinct request codes keep this PendingIntent and the load
                        // PendingIntent from replacing each other, since PendingIntent.getService
                        // matches on request code and intent.
                        int requestCode = RequestCodes.next();
                        final String title = item.title;
                        Intent audioIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            audioIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio31892_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                        }

                        // The load intent lets the playback side reload this list from
                        // Radio31892_playlist.json.
                        Intent loadIntent = Radio31892_PlaylistManager.createLoadIntent(this, "Radio31892_playlist.json");
                        audioIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Flags 0 create or reuse a PendingIntent for this request code without
                        // changing an existing one.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // The URI is the cache key; the PendingIntent is passed along with
                                // the request.
                                audioCacheService.download(item.uri, false, true, pendingIntent);
                            } else {
                                // Start the audio cache service
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Download only, through the bound service or a DOWNLOAD intent with AUTOPLAY false;
            // the same item checks as group 11 apply.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item.uri);
                        } else {
                            // Start the audio cache service
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancel only works with a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups play the chosen position.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause is sent only when the chosen row is the service's current track on this list;
            // other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The stop group below uses the same check, so only the current track can be
                    // paused or stopped from its menu.
                    final boolean samePosition = samePlaylist && playlist.isCurrentIndex(position);
                    if (samePosition) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean samePosition = samePlaylist && playlist.isCurrentIndex(position);
                    if (samePosition) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            // Restart from the beginning: for the service's current track the player is reset; for
            // any row the cache's stored progress for its URI goes to 0 and the rows are redrawn.
            // Without a cache service only the current track is affected.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final boolean samePosition = samePlaylist && playlist.isCurrentIndex(position);
                    if (samePosition) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or with a DELETE intent when the
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(childItem);
        }
        return true;
    }

    /**
     * Routes control buttons by view id. Play, pause and stop need a bound service; previous and
     * next work on the list alone when the service plays another list or none.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always installs this screen's list first, so it takes over from another
                // list and starts at this list's current index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Start the audio playback service
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this list it is told to move; otherwise only the list's
            // current index moves and the rows are redrawn, so the next play starts from there.
            if (isPlaylistPlaying()) {
                final Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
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
            if (isPlaylistPlaying()) {
                final Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes; the repeat button below cycles
            // OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            final Playlist.ShuffleMode mode = getPlayOrder();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // With no list the cycle starts from OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            }
        }
    }

    /**
     * Moves the list to listIndex, then starts the service's play action for that index. Playback
     * only starts when the adapter has an item there and a service is held; otherwise only the
     * list index changes.
     */
    private void playTrack(final int listIndex) {
        if (playlist != null) {
            // Set before the adapter lookup, so the adapter and the service both see the new
            // current index.
            playlist.setCurrentIndex(listIndex);
        }
        // Checks the row through the adapter, which holds the same playlist; an index outside the
        // adapter gives no item.
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem selectedAudioItem = adapter != null ? (AudioItem)adapter.getItem(listIndex) : null;
        if (selectedAudioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start the audio playback service
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", listIndex);
            startService(playIntent);

            // Clearing titleView makes the next refreshPlaybackUi read the new now-playing text.
            titleView = null;

            // After a disconnect the service is bound again, and onServiceConnected refreshes the
            // controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service and to this list and stores it as REPEAT_MODE in the player
     * preferences. A null or empty message shows no toast, which is how the options menu sets
     * modes quietly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on this list and directly on the service's list object, then stores it as
     * PLAYLIST_MODE. Both lists are updated because they can be different objects.
     */
    private void setPlayOrder(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // With no service, or a service without a list, only this screen's list changes.
        final Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }


    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Track Info
    // Used by the track info helpers (Radio31892TrackInfoListener, Radio31892ClearTrackInfoTask).
    void clearTrackInfo() {
        // Drops the task, the pending item and the scroll offset; the stored text fields stay, so
        // dialog 2 keeps its last contents.
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    void refreshTrackInfoButton() {
        // The screen has no track info button; the dialog's fields are shown by onPrepareDialog(2).
    }

    void sendTrackInfoToSkype() {
        // Nothing in the app sends track info to another app.
    }

    /**
     * True when html is not null and differs from lastBadHtml; lastBadHtml itself is not changed
     * here. Example: with lastBadHtml "u1", "u2" gives true, "u1" gives false, and null gives
     * false.
     */
    private boolean isNewBadHtml(String html) {
        boolean newHtml = false;
        if (html != null && !html.equals(lastBadHtml)) {
            newHtml = true;
        }
        return newHtml;
    }

    /**
     * Called by stream info callbacks. The fetch state is cleared at once, and the dialog work is
     * posted to the handler so fields and dialogs change on its thread. The progress dialog is
     * removed before dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo status) {
        infoTask = null;
        pendingItem = null;
        // handler is final and set at construction, so this return is never reached.
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String shoutcastStatsText = "";
                // StreamInfo.empty() is compared by reference, so only that exact object counts as
                // having no status.
                if (status != null && status != StreamInfo.empty()) {
                    String newLn = System.getProperty("line.separator");
                    // A current song title is added two line breaks below the track title;
                    // otherwise only the item's title is shown.
                    if (status.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLn + newLn + status.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // A status of 0 reads as offline, any other value as online.
                    shoutcastStatsText =
                            getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLn
                                    + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newLn
                                    + getString(R.string.metadata_peak_listeners, status.peakListeners) + newLn
                                    + getString(R.string.metadata_max_listeners, status.maxListeners) + newLn
                                    + getString(R.string.metadata_bitrate, status.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastStatsText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog; OK
        // or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
        switch (id) {
            case 2:
                // The view is inflated with no parent because AlertDialog places it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Cancelling stops a running fetch and removes the dialog, so the next request
                // builds and prepares a new one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // With no task running, cancel only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, told apart by the which argument; the cancel
        // listener covers back presses and outside taps.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog. For 2 it copies the stored fields into
        // the view; for 3 it starts the fetch. Each finished fetch calls removeDialog(3), so the
        // next showDialog(3) prepares again and starts a new fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The view is only filled while info is flagged as showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        String titleText = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        }
                        textView.setText(titleText);
                    }

                    // Each optional section shows or hides its heading, divider and text together,
                    // depending on whether its field is non-empty. Artist, album, year, stream
                    // status and description follow the same pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(android.view.View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(android.view.View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(android.view.View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after layout,
                            // when the text height is known. It happens only when a description
                            // exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                            heading.setVisibility(android.view.View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(android.view.View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(android.view.View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // The item is copied into a final local so the callbacks keep it after pendingItem
                // is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        // A stream whose URL last failed is not queried again and goes straight to
                        // an empty info dialog.
                        boolean newHtml = isNewBadHtml(item.uri);
                        if (newHtml) {
                            pendingItem = item;
                            final StreamInfoTask.FetchListener consumer = new StreamInfoTask.FetchListener() {
                                @Override
                                public void onStreamInfo(StreamInfo status) {
                                    showTrackInfo(item, status);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // As Radio31892FetchListener: a page without status (-1) or an HTTP error (-3) is not asked again
                                    if (code == -3 || code == -1)
                                        lastBadHtml = url;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            };
                            // The task is stored before it starts, so cancelling dialog 3 can stop
                            // it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(consumer);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            // The dialog stays up while the task runs; showTrackInfo removes it
                            // when the task answers.
                            break;
                        }
                        // Reached only when the stream URL matches the last failed one.
                        showTrackInfo(item, StreamInfo.empty());
                    } else {
                        pendingItem = item;
                        // Each callback clears the fetch state, then posts to the handler, which
                        // removes dialog 3 and shows dialog 2 with whatever fields are set.
                        final TrackInfoListener listener = new TrackInfoListener() {
                            public void onPodcastInfoAvailable(final TrackInfo podcastInfo) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = podcastInfo.title;
                                            trackInfoArtist = podcastInfo.artist;
                                            trackInfoAlbum = podcastInfo.album;
                                            trackInfoYear = podcastInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = podcastInfo.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            isNewBadHtml(item.uri);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfo(final TrackInfo id3Metadata) {
                                // A null result is handled the same way as no information.
                                if (id3Metadata == null) {
                                    onTrackInfoNotAvailable();
                                    return;
                                }
                                infoTask = null;
                                pendingItem = null;
                                if (handler == null) {
                                    return;
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // The ID3 title replaces the stored title only when
                                        // non-empty; otherwise the earlier title stays. The
                                        // description always comes from the playlist item.
                                        if (id3Metadata.title != null && id3Metadata.title.length() > 0) {
                                            trackInfoTitle = id3Metadata.title;
                                        }
                                        trackInfoArtist = id3Metadata.artist;
                                        trackInfoAlbum = id3Metadata.album;
                                        trackInfoYear = id3Metadata.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewBadHtml(item.uri);
                                    }
                                });
                            }

                            public void onTrackInfoNotAvailable() {
                                infoTask = null;
                                pendingItem = null;
                                if (handler == null) {
                                    return;
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewBadHtml(item.uri);
                                    }
                                });
                            }

                            public void onTrackInfoError() {
                                infoTask = null;
                                pendingItem = null;
                                if (handler == null) {
                                    return;
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewBadHtml(item.uri);
                                    }
                                });
                            }
                        };
                        // Asset items are opened from the APK assets, prefixed by the playlist
                        // folder. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
                        // empty folder opens "a.mp3".
                        boolean fromResource = item.isAsset();
                        if (fromResource) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String audioFileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    audioFileName = folderName + "/" + audioFileName;
                                }
                                final AssetFileDescriptor fd = getAssets().openFd(audioFileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, dialog 2 still opens with the
                                // fields left from the last showing.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler == null) {
                                    return;
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNewBadHtml(item.uri);
                                    }
                                });
                            }
                        } else {
                            // Other items are read from their URI by a remote task.
                            String audioUrl = item.uri;
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{audioUrl});
                        }
                    }
                } else {
                    // Without a pending item, for example after it was cleared, the progress
                    // dialog is just removed.
                    if (handler == null) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another list. STATE_CHANGED updates the
     * buttons, blinking and time; POSITION_CHANGED the time and seek bar; NOW_PLAYING_TEXT_CHANGED
     * the title; ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean playlistPlaying = isPlaylistPlaying();
            // The check runs before the action is read, so it covers all five actions.
            if (!playlistPlaying) {
                return;
            }
            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the extra to be an exact PlaybackState name; a null or
                // unknown name throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            final String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped looks the seek bar up here; a layout without one leaves it null,
                        // and only the time text is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it reads no_track, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(android.view.View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing starts the blink; only Preparing, Stopped and Playing stop it
                        // again.
                        if (blinkTimer != null ) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they match the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                int currentPos;
                if (seekBar != null) {
                    currentPos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    currentPos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text is
                // blanked unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's loaded list, keep the old list's repeat mode and
     * the play order from getPlayOrder, sync it with the service and show it. NOT_LOADED falls
     * back to an expansion. ERROR only stops the spinner when an expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistPlaying = false;
                if (audioService != null) {
                    final Playlist playingPlaylist = audioService.getPlaylist();
                    // Decided against the old list before the swap: true when the service has no
                    // list or plays the same one, and false when no service is bound.
                    playlistPlaying = (playingPlaylist == null) || playingPlaylist.isSamePlaylist(playlist);
                }
                // Repeat is kept from the list this screen held. The play order is taken from
                // getPlayOrder(), not from the saved file.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();
                // The manager left the result in its static slot; a null result changes nothing.
                Playlist loadedPlaylist = Radio31892_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncWithPlayingPlaylist(playlist);
                    refreshTrackList();
                    // A loaded list is saved right back; the expansion branch below does not save,
                    // because expandPlaylist already asked the manager to save.
                    savePlaylist();
                    // audioService cannot be null here, since playlistPlaying is only true when a
                    // service was present.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // Blinking resumes if the service turns out to be paused on the new list.
                    final boolean paused = (audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused);
                    if (paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = false;
                if (audioService != null) {
                    final Playlist playingPlaylist = audioService.getPlaylist();
                    playlistPlaying = (playingPlaylist == null) || playingPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();
                Playlist loadedPlaylist = Radio31892_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncWithPlayingPlaylist(playlist);
                    refreshTrackList();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a list was delivered.
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app146358.Radio31892.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field of the same name; the title is not
                // changed here.
                final String statusText = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must be an exact PlaylistStatus name, or valueOf throws.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Save and load failures change nothing on screen.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled, so its callbacks are not left waiting on this
        // screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are saved on every pause, before the activity can be
        // stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, which
        // avoids a second write while a job is running.
        if (playlistExpandable && !Radio31892_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling also keeps a running CacheSyncTask from redrawing the list after stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // bindRequested is reset so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // After unregistering, no broadcast reaches this screen until onStart registers again.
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

        // Release these views because their receivers have been unregistered
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share item always sits in the action bar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only when refreshNeeded is set; a spinner asked for before the menu
        // existed is attached now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRunning) {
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
        int menuItemId = item.getItemId();
        boolean resultProcessed = false;
        switch (menuItemId) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                resultProcessed = true;
                break;
            // Prefers the service's now-playing text, skipping the no_track text, plus the URI for
            // remote items; this uses the service's current track whatever list it plays. Without
            // one, the list's current item is formatted like the context menu share. Empty text
            // falls back to the app name.
            case R.id.share: {
                String trackText = "";
                // Get the current playback state from the audio service
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is not shared as if it were a track.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }

                    final AudioItem item1 = audioService.getCurrentItem();
                    // The URI goes after the title with a space, or alone when there is no title.
                    if (item1 != null && item1.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        final String url = item1.uri;
                        trackText = trackText + url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use the same formatting as context menu sharing.
                    final AudioItem currentItem = playlist.getCurrentItem();
                    trackText = buildNowPlayingText(currentItem);
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppResources.getAppName(this, appColor));
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                resultProcessed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                resultProcessed = true;
                break;
            }
            // The repeat options count as handled only when a list exists; otherwise the
            // superclass also sees them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    resultProcessed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    resultProcessed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    resultProcessed = true;
                }
                break;
            // These two leave resultProcessed false, so the mode is set and the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The scroll position is saved before the expansion replaces the list, so
            // refreshTrackList can scroll back to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                resultProcessed = true;
                break;
            default:
                break;
        }
        // Unhandled items go to the superclass, and its result is returned.
        if (!resultProcessed) {
            boolean result = super.onOptionsItemSelected(item);
            if (result) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The running cache sync task, if any; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    // Brings the cache state of every playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose list and services are read; it must be set before execute.
         */
        Radio31892 activity;

        /**
         * Walks every list item tracked by the cache and aligns its download flag with the files
         * on disk and network state. With a service it also updates each item's play state. Stops
         * early when cancelled, and returns whether anything changed so onPostExecute knows to
         * redraw.
         */
        @Override
        final protected Object doInBackground(Object[] params) {
            boolean refresh = false;
            // Without a list or a cache service there is nothing to compare, so no redraw is asked
            // for.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.audioCacheService;
                }
                return new Boolean(refresh);
            }

            // Both are read once, so every item in one pass is judged against the same network
            // state.
            final boolean connected = NetworkState.isAvailable();
            final boolean onWifi = NetworkState.isWifiConnected();

            // Without the audio service only the download flags are aligned.
            if (activity.audioService == null) {
                final int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String trackUrl = item.uri;

                        if (activity.audioCacheService.isTracked(trackUrl)) {
                            CacheItem cache = activity.audioCacheService.getCacheItem(trackUrl);

                            // A flagged item is kept only when the network is up and its file
                            // exists; otherwise the flag is cleared. Example: flag set, network
                            // down, file present: the flag is cleared and a redraw is asked for.
                            if (cache.downloaded) {
                                if (connected && activity.isCachedFileAvailable(cache.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(trackUrl, false);
                            } else {
                                // An unflagged item in DOWNLOADED state is confirmed when the file
                                // exists and the network is up, and reset to NONE otherwise; other
                                // states are skipped.
                                if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (connected && activity.isCachedFileAvailable(cache.fileName)) {
                                    activity.audioCacheService.setDownloaded(trackUrl, true);
                                } else {
                                    activity.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
                return new Boolean(refresh);
            }

            // The service's current item is only used when the service plays this list; otherwise
            // items are compared with AudioItem.empty().
            final boolean hasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            final AudioItem streamingItem = hasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            final int count = activity.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String trackUrl = item.uri;
                    // The flags are aligned as above, then queued downloads and stale play markers
                    // are handled.
                    final boolean isStreaming = item.matches(streamingItem);
                    if (activity.audioCacheService.isTracked(trackUrl)) {
                        CacheItem cache = activity.audioCacheService.getCacheItem(trackUrl);

                        // Unlike the path without a service, only real changes here ask for a
                        // redraw.
                        if (cache.downloaded) {
                            if (!(connected && activity.isCachedFileAvailable(cache.fileName))) {
                                activity.audioCacheService.setDownloaded(trackUrl, false);
                                refresh = true;
                            }
                        } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                            if (connected && activity.isCachedFileAvailable(cache.fileName)) {
                                activity.audioCacheService.setDownloaded(trackUrl, true);
                            } else {
                                activity.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.NONE);
                            }
                            refresh = true;
                        }
                        final CacheItem.CacheState cacheState = cache.state;
                        // On Wi-Fi, queued items that can be downloaded and are not live streams
                        // start downloading. Items marked PLAYING or STREAMING that the service is
                        // not on are marked STOPPED.
                        if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.startDownload(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                && (!hasPlaylist || !isStreaming)) {
                            activity.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.STOPPED);
                            refresh = true;
                        }
                    }
                    // The item the service is on gets STREAMING, PLAYING or PAUSED from the live
                    // service state, whether or not the cache tracked it. A stopped service leaves
                    // its state alone.
                    if (hasPlaylist && isStreaming) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.PLAYING);
                            }
                            refresh = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.PAUSED);
                            refresh = true;
                        }
                    }
                }
            }
            return new Boolean(refresh);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean refresh = (Boolean)result;

            // A cancelled task does not touch the list.
            if (isCancelled()) {
                return;
            }

            // Rows are redrawn only when the background pass changed something.
            if (refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded into the same container onCreate used.
        super.onDelayedAdLoad();
        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout);
    }
}
