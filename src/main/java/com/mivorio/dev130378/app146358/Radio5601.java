/*
 * Runs the screen for a radio playlist built from resource arrays: it obtains the playlist, lists
 * it in a RecyclerView and drives playback by sending intents to a bound AudioService. Playlist
 * work goes to Radio5601_PlaylistManager as LOAD, SAVE and EXPAND intents. The playlist itself
 * travels through that manager's static current-playlist slot, and the answers come back as local
 * broadcasts to PlaylistManagerReceiver. Player state, position and now-playing text arrive as
 * local broadcasts to AudioServiceReceiver, which redraws the controls and list. Receivers and the
 * service binding are set up in onStart and released in onStop, so broadcasts are handled only
 * between the two. Track details are fetched by background tasks when the progress dialog is
 * prepared, then shown in a dialog whose fields survive recreation through the saved instance
 * state.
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
 * Listens for clicks on the play, pause and stop buttons, which onCreate wires to it. It also
 * takes row clicks and row context-menu requests from PlaylistAdapter, which receives this
 * activity as both listeners when refreshPlaylistAdapter creates it.
 */
public class Radio5601 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so every instance shares it; only isParentReachable uses it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    private static boolean enabled = true;

    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the three
     * receivers, so it must be set before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position; it is null until the dialog is
     * first created.
     */
    private View trackInfoView;
    /**
     * -1 means the theme id has not been fetched yet. onCreate fills it from
     * AppResources.getThemeId, and both share actions pass it to AppResources.getAppName for the
     * fallback text.
     */
    int appNameResId = -1;

    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, -1 none.
     * It must outlive the rationale dialog and the system settings screen, because
     * onActivityResult and onRequestPermissionsResult pick the request up from here.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, holds the playlist position the pending sound request applies to, or -1
     * when nothing waits. It is reset together with pendingRequestCode on cancel, refusal and
     * completion.
     */
    private int pendingPermissionCode = -1;

    /**
     * Created in onCreate. refreshPlaylistAdapter scrolls it to the saved row, and
     * savePlaybackState reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate; the receivers, playTrack, onClick and the context menu handlers call
     * getAdapter on it and rely on it being set.
     */
    protected RecyclerView recyclerView;

    /**
     * Builds the analytics event name by lower-casing the type and adding a suffix, which gives
     * "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * File name the playlist manager gets with every load, save and expand request from this
     * activity, so all of them work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio5601_playlist.json";

    /**
     * Keys in this activity's own preferences (getPreferences(0)). savePlaybackState writes all
     * three, and refreshPlaylistAdapter reads the list index back to restore the scroll position.
     */
    private static final String PLAYBACK_STATE_LISTINDEX = "listIndex";
    private static final String PLAYBACK_STATE_TRACK = "currentTrack";
    private static final String PLAYBACK_STATE_PLAYER_STATE = "playerState";

    // these are used when the instance is being preserved for an orientation change
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * When this entry is present, onCreate treats it like an open dialog and loads the playlist
     * with a zero maximum age.
     */
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * The keys from here on keep the deferred spinner request, the refresh menu flag, the
     * expandable flag, the dialog scroll offset, the status line and the last failed stream URL
     * across recreation.
     */
    private static final String PROGRESS_START = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog leaves the info dialog untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * These fields hold the dialog contents. They are filled by showTrackInfo or by the track
     * callback in onPrepareDialog, and saved in onSaveInstanceState so a recreated dialog shows
     * the same text; a null or empty field hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured on save, restored by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched. It is non-null from the context-menu request until a
     * result or a cancel, and it is parcelled on save so a recreated activity knows a lookup was
     * under way.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info lookup, kept so that onDestroy and the progress dialog's cancel handler can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info fetch failed with code -3 or -1; isNewBadHtml
     * compares against it to skip a repeat fetch. It is volatile so a write from the lookup
     * callback is seen by other threads, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. The
     * playlist then comes from the manager service, is saved on stop and is rechecked on restart.
     */
    private boolean playlistExpandable;

    /**
     * This activity's copy of the playlist. It may be replaced by a loaded or expanded playlist
     * from the manager, or by the service's own instance when the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingCacheAction;

    /**
     * Tint for the player buttons and the title and time text; applyThemeColor overwrites it, and
     * toolbarTextColor is derived from it.
     */
    private int themeColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect.
     * serviceBindRequested stops onStart and playTrack from calling bindService again while a bind
     * is under way, and onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Feature switches: each gates a context menu entry in onCreateItemContextMenu and its handler
     * in onContextItemSelected. With these values only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Player type this activity tags the service with. It is set on audioService.playerType each
     * time the activity hands over its playlist, and sent as an extra with the bind intent in
     * onStart, the play button's intent and the download-then-play intent.
     */
    private static final int RADIO_PLAYER_TYPE = 3;
    /**
     * Actions and extras for AudioCacheService. The context menu uses them when no bound cache
     * service is available, so the request goes through startService instead.
     */
    private static final String INTENT_CACHE_DOWNLOAD = "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD";
    private static final String INTENT_CACHE_DELETE = "com.mivorio.dev130378.app146358.AudioCache.action.DELETE";
    private static final String INTENT_EXTRA_CACHE_FROM_URI = "com.mivorio.dev130378.app146358.extra.FROM_URI";
    private static final String INTENT_EXTRA_CACHE_AUTOPLAY = "com.mivorio.dev130378.app146358.extra.AUTOPLAY";
    private static final String INTENT_EXTRA_CACHE_AUTOPLAY_INTENT = "com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT";
    /**
     * Broadcasts from SetRingtoneService; onStart registers SetRingtoneReceiver for them.
     */
    private static final String INTENT_ACTION_RINGTONE_SET = "com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET";
    private static final String INTENT_ACTION_SET_RINGTONE_ERROR = "com.mivorio.dev130378.app146358.SetRingtoneService.ERROR";
    /**
     * Requests sent to Radio5601_PlaylistManager. The broadcasts listed next are its replies,
     * handled by PlaylistManagerReceiver.
     */
    private static final String INTENT_ACTION_PLAYLIST_LOAD = "com.mivorio.dev130378.app146358.Radio5601.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_PLAYLIST_SAVE = "com.mivorio.dev130378.app146358.Radio5601.PlaylistManager.action.SAVE";
    private static final String INTENT_ACTION_PLAYLIST_EXPAND = "com.mivorio.dev130378.app146358.Radio5601.PlaylistManager.action.EXPAND";
    private static final String INTENT_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app146358.Radio5601.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app146358.Radio5601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app146358.Radio5601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app146358.Radio5601.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev130378.app146358.Radio5601.PlaylistManager.broadcast.ERROR";
    /**
     * Extras of those requests and replies. The status names a PlaylistStatus, the filename is
     * PLAYLIST_FILENAME, and the resource ids name the track arrays that expandPlaylist sends.
     */
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_STATUS = "com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_FILES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Tells the manager to save the playlist once it has been expanded, which is why the EXPANDED
     * branch of PlaylistManagerReceiver does not save it again.
     */
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds share text for an item. It takes the title plus whichever of artist, album and year
     * are non-empty, in parentheses, then adds the URI for remote items; with no title it uses the
     * URI alone. The result is always wrapped in the listening_to string, even for a null item,
     * where the inner text is empty. Example: title "Song", no artist, album "LP", year "1999" and
     * remote URI "u" give "Song (LP, 1999) u" inside listening_to.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // has title
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one field is present, so a
                // bare title never gets an empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    // has at least one more of the metadata fields
                    title = title + " (";
                    // Fields join with ", " in the fixed order artist, album, year. Each branch
                    // begins with the first field present, so no leading comma appears; for
                    // example artist absent and year "2001" alone gives "(2001)".
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                // join the title with the address for remote items
                if (item.isRemote()) {
                    // The title is non-empty on this path, so the space always separates it from
                    // the URI.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    result = title + item.uri;
                }
                else {
                    result = title;
                }
            }
            else {
                // no title, use the file name
                String fileName = item.uri;
                // Items with no title fall back to the raw URI. If that is empty too, the inner
                // text stays empty.
                if (fileName != null && fileName.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs a ringtone, notification or alarm request (codes 1, 2, 3) once external storage write
     * permission is held. Without the permission, the code and position are parked in the pending
     * fields and either a rationale dialog or the system prompt follows; the answer arrives in
     * onRequestPermissionsResult under the same request code. With the permission, setRingtone
     * runs at once and the pending fields are cleared.
     */
    private void requestSetSound(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission))
            {
                // show explanation then request the missing permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // when we get here, pendingRequestCode should still be set
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ask the user for the missing permission
                                ActivityCompat.requestPermissions(Radio5601.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;

                            // Cancel, or any other button, drops the parked request, so a later
                            // permission result finds nothing to act on.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog without pressing a button also counts as refusal.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };

                // The rationale dialog appears when the system reports an earlier refusal. Its OK
                // button raises the system prompt with the parked request code.
                showPermissionDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // have permission
            switch (requestCode) {
            // Each code maps to its RingtoneManager type. Any other code does nothing here but
            // still clears the pending state.
            case 1: setRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    private static final String INTENT_EXTRA_PLAYLIST_MAX_AGE = "com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Asks the manager service to load the stored playlist, with maxAgeMillis as the maximum age.
     * PlaylistManagerReceiver adopts a PLAYLIST_LOADED reply and starts an expansion on
     * PLAYLIST_NOT_LOADED. onCreate passes ONE_DAY or 0, and onRestart passes ONE_DAY.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(INTENT_ACTION_PLAYLIST_LOAD, null,
                this, Radio5601_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_MAX_AGE, maxAgeMillis);
        startService(intent);
    }

    /** Ends the track info lookup: no task runs and no item waits for its info. */
    void clearTrackInfoState()
    {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** Newly filled track info fields show from the top of the dialog. */
    void updateTrackInfoDisplay()
    {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built afresh on its next show. */
    void prepareTrackInfoDialog()
    {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Finishes a lookup with stream data. The lookup fields are cleared at once on the calling
     * thread, while the dialog work is posted to the handler so it runs on the thread that created
     * it. A null or empty StreamInfo gives just the item title; otherwise the song title is
     * appended after a blank line and a block of listener and bitrate lines is built.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastInfo = "";
                    // Compares by reference with StreamInfo.empty(), the value the error paths
                    // pass, so those paths skip the statistics block.
                    if (info != null && info != StreamInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        // Example: item title "A" and song title "B" give "A", a blank line, then
                        // "B"; an empty song title leaves just "A".
                        trackTitle = info.getSongTitle().length() > 0
                                ? item.title + line + line + info.getSongTitle()
                                : item.title;

                        // A nonzero status reads as online. Each statistic goes on its own line,
                        // separated by the platform line separator.
                        shoutcastInfo =
                                getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                        line +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) +
                                        line +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        line +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        line +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcastInfo;
                    // Stream entries have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog and fills it
                    // through onPrepareDialog on every show.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist object. It
     * stores the mode as PLAYLIST_MODE in the shared audio preferences and shows an optional
     * toast. getPlaylistMode reads the mode back from the playlist, not from these preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name. commit writes synchronously, before the toast is shown.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private AudioService audioService;

    /**
     * True when the URL is non-null and differs from the last one that failed. Example: with
     * lastBadHtml "x", "x" gives false and "y" gives true; null always gives false.
     */
    private boolean isNewBadHtml(String curHtml)
    {
        return curHtml != null && !curHtml.equals(lastBadHtml);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Same pattern as setShuffleMode, but the service gets the mode through setRepeatMode rather
     * than through its playlist, and the value is stored as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Options menu item that is swapped for a progress view while an expansion runs. It is null
     * when the menu has not been built or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner later. It is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Whether the menu keeps its refresh item; onCreate sets it when the playlist is expandable.
     */
    private boolean refreshAction;

    /**
     * Shows the spinner now if the menu item exists, otherwise defers it through
     * progressStartPending.
     */
    private void showRefreshItem()
    {
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.setActionView(item, R.layout.refresh_progress);
            progressStartPending = false;
        }
        else {
            // no menu item yet => show it once the menu is created
            progressStartPending = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any deferred spinner request. It is called when
     * an expansion ends or fails, and in onStop.
     */
    private void hideRefreshItem()
    {
        final MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.setActionView(item, null);
        }
        progressStartPending = false;
    }

    /**
     * Dialog ids for the showDialog/removeDialog API. After removeDialog, the next showDialog
     * builds the dialog anew.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Both buttons share one listener, which tells them apart by the button code. A dismissal goes
     * to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    /**
     * Shows pause and hides play only when enableMainButton is true and the service holds this
     * playlist; otherwise it shows play. The button views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean enableMainButton)
    {
        boolean toggleButton = enableMainButton && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (toggleButton) {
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
            if (toggleButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before a sound can be set where canWriteSettings is false, this explains the need first. OK
     * then opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the parked request from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;
        // show explanation then request the missing permission
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // when we get here, pendingRequestCode should still be set
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ask the user for the missing permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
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
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Handles the return from the write-settings screen (request code 50). If writing is now
     * allowed, the parked request re-enters requestSetSound, which still checks the storage
     * permission; otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    requestSetSound(pendingRequestCode, pendingPermissionCode);
                }
            }
            else {
                // still do not have permission => forget the pending request
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private void showToast(String text)
    {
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
     * Sets themeColor and toolbarTextColor and tints the player controls. An argument of -1 means
     * the colour is derived from the toolbar theme's text colour; if that theme attribute is
     * absent, the previous themeColor stays. The toolbar text colour is the toolbar theme's accent
     * colour, falling back to themeColor.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1) {
            int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }

        // get the color to use for toolbar text
        this.toolbarTextColor = this.themeColor;
        int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarResId),
                    this.themeColor);
        }

        // The buttons get a SRC_IN colour filter, which repaints their opaque pixels with the
        // colour; the text views simply take it as their text colour.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks a sound request and hands it to SetRingtoneService. External storage must be mounted,
     * the position must be valid, live streams are refused, and a ringtone needs a phone radio;
     * each failure shows a long toast naming the reason instead. The service gets the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int soundType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                            soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private TextView timeCurrentView;
    /**
     * Looks the time view up once and caches it. A layout without the view just skips the update.
     */
    private void setCurrentTime(String timeCur)
    {
        TextView textView = timeCurrentView;
        if (textView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
            textView = timeCurrentView;
        }
        if (textView != null) {
            textView.setText(timeCur);
        }
    }

    /**
     * Reacts to local broadcasts from the audio service, ignoring every one unless the service
     * holds this playlist. State changes update the title, buttons, seek bar and blinking time.
     * Position, now-playing text and error broadcasts each update a single view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (INTENT_BROADCAST_AUDIO_STATE_CHANGED.equals(action)) {
                // player state has changed
                String state = intent.getStringExtra(INTENT_EXTRA_PLAYING_STATE);
                intent.getIntExtra(INTENT_EXTRA_PLAYER_TYPE, 0);
                // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Leaving the paused state stops the blink and forces the time view
                        // visible, since the blink may have left it hidden.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clears the status on stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateProgress();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows show each track's play state, so the list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (INTENT_BROADCAST_POSITION_CHANGED.equals(action)) {
                // seekBar may be null, because onStop clears it and only the Stopped case looks it
                // up again. The time text is updated either way.
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra(INTENT_EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPosition);
                    // show the time at this position
                    String soFar = TimeFormatter.format(seekPosition);
                    setCurrentTime(soFar);
                }
                else {
                    int seekPosition = intent
                            .getIntExtra(INTENT_EXTRA_SEEK_POSITION, 0);
                    // show the time at this position
                    String soFar = TimeFormatter.format(seekPosition);
                    setCurrentTime(soFar);
                }
            }
            else if (INTENT_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra(INTENT_EXTRA_NOW_PLAYING_TEXT);
                // Empty text from the service means nothing is loaded, and it is shown as the
                // no-track string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    setTrackTitle(getString(R.string.no_track));
                }
                else {
                    // if the player is stopped and we displayed something other than
                    // "No track" when we stopped it, clear the status
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle("");
                    }
                    else {
                        // else display the update from the service
                        setTrackTitle(nowPlaying);
                    }
                }
            }
            else if (INTENT_BROADCAST_TRACK_CHANGED.equals(action)) {
            }
            else if (INTENT_BROADCAST_ERROR.equals(action)) {
                // Error text replaces the status line; a broadcast without the extra changes
                // nothing.
                String errorMessage = intent.getStringExtra(INTENT_EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!INTENT_ACTION_RINGTONE_SET.equals(action)) {
                INTENT_ACTION_SET_RINGTONE_ERROR.equals(action);
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED starts an expansion from the resource arrays, and an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // shouldPlay below is computed before the playlist is replaced, so it compares against
            // the old playlist. The new one is forced on the service only when the service has
            // none or holds the same playlist.
            if (INTENT_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // playlist has been loaded
                boolean shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is kept from the current playlist, and shuffle is taken from
                // getPlaylistMode().
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // getPlaylistMode reads the old playlist's mode here because playlist is
                // reassigned only below. Moving this line after the assignment would take the mode
                // from the loaded file instead.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loaded = Radio5601_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The service gets the new list first, then the list view is rebuilt, then the
                    // list is written back so the next load finds it.
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (shouldPlay) {
                        // force the new playlist to be used
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // Refreshes time and buttons, since the service may already be playing this
                    // playlist.
                    updateProgress();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // if paused, enable the blink timer
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if (INTENT_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // no playlist data were available => expand playlist
                expandPlaylist();
            }
            else if (INTENT_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // playlist expanded, so the expand action has finished
                boolean shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist expanded = Radio5601_PlaylistManager.getCurrentPlaylist();
                // No save here, because the expand request already asked the manager to save after
                // expanding.
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (shouldPlay) {
                        // force the new playlist to be used
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                // The spinner is hidden even when no expanded playlist is available.
                hideRefreshItem();
            }
            else if (INTENT_BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (INTENT_BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String playlistStatus = intent.getStringExtra(INTENT_EXTRA_PLAYLIST_MANAGER_STATUS);
                if (playlistStatus != null) {
                    // The status extra must name a PlaylistStatus constant. Only an expansion
                    // error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service's
     * playlist neither matches the activity's playlist nor is the same playlist as newPlaylist, it
     * returns without touching the service. Otherwise the current index is carried over and the
     * player state copied before setPlaylist.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            // give the service the updated playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is checked against the field playlist. Both callers assign the field
                // first and then pass it, so the two agree.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // same playlist => compare current items
                    int stateTrack = servicePlaylist.getCurrentIndex();
                    if (stateTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(stateTrack),
                                    audioService.getCurrentItem()))
                    {
                        // select correct track in new playlist if the
                        // current service track is different
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            stateTrack = newPlaylist.indexOf(item);
                            if (stateTrack == -1) {
                                stateTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            stateTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(stateTrack)) {
                        newPlaylist.setCurrentIndex(stateTrack);
                    }
                }
                // Copied so that the playlist carries the service's state, which savePlaybackState
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            // send the new playlist to the service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Creates the list adapter on the first call, or gives the existing one the current playlist,
     * then scrolls to the row saved by savePlaybackState. A requested autoplay then starts only if
     * the service is stopped, or paused on another playlist, so a running playback is not
     * interrupted.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio5601));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(PLAYBACK_STATE_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // if the audio service is idle and we have a playlist now,
        // start the requested track
        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared whether or not it played, so a notification request runs at
            // most once.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    // start from the first track
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Track to play on arrival, taken from the AutoPlayTrack intent extra on a fresh start; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Starts playback of a row. It sets the current index, hands the playlist to the service with
     * autoplay off, and starts the service with the play action and the index. Beyond setting the
     * index, nothing happens if the adapter has no item at that position or the service is not
     * connected.
     */
    private void playTrack(final int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            // start the service to play the requested item
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);
            // Clearing the cached view makes updateProgress, which sets the title only when this
            // view is null, show the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // If the service is not yet bound, the same play intent also serves as the bind
                // request, and the connection callback refreshes the UI.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateProgress();
            }
        }
    }

    /**
     * Keeps the text in statusText, which is saved across recreation and compared with the
     * no-track string by the receiver.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException; setRingtone's callers pass only the three supported types.
     */
    private String getSoundTypeName(int soundType)
    {
        int resId;
        switch (soundType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. A skeleton playlist
     * with path, source, shuffle mode, repeat off and id goes into the manager's static slot
     * first, because the intent itself carries only the resource ids, file name and save flag.
     * PlaylistManagerReceiver handles the EXPANDED or ERROR reply, and the spinner shows
     * meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(INTENT_ACTION_PLAYLIST_EXPAND, null,
                getApplicationContext(), Radio5601_PlaylistManager.class);
        // initialize the request with a list of all tracks
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio5601/radio_playlist_146358_130378_5601";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode =
                getPlaylistMode();
        // Repeat is off in the skeleton; the receiver restores the previous playlist's repeat mode
        // after expansion.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the id in both build paths, the same one onCreate uses for a playlist
        // built straight from resources.
        builder.id = getClass().getName();
        Radio5601_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILES_RES_ID,
                R.array.Radio5601_track_files);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_TITLES_RES_ID,
                R.array.Radio5601_track_titles);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_DESCRIPTIONS_RES_ID,
                R.array.Radio5601_track_descriptions);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_TRACK_TYPES_RES_ID,
                R.array.Radio5601_track_types);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Broadcast actions and extras sent by the audio service. onStart registers
     * AudioServiceReceiver for these actions.
     */
    private static final String INTENT_BROADCAST_AUDIO_STATE_CHANGED =
            "com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED";
    private static final String INTENT_BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String INTENT_BROADCAST_POSITION_CHANGED =
            "com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED";
    private static final String INTENT_BROADCAST_TRACK_CHANGED =
            "com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED";
    private static final String INTENT_EXTRA_PLAYING_STATE =
            "com.mivorio.dev130378.app146358.extra.STATE";
    private static final String INTENT_EXTRA_NOW_PLAYING_TEXT =
            "com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT";
    private static final String INTENT_EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE";
    private static final String INTENT_BROADCAST_ERROR =
            "com.mivorio.dev130378.app146358.broadcast.ERROR";

    private static final String INTENT_EXTRA_SEEK_POSITION =
            "com.mivorio.dev130378.app146358.extra.SEEK_POSITION";
    private static final String INTENT_EXTRA_PLAYER_TYPE =
            "com.mivorio.dev130378.app146358.extra.PLAYER_TYPE";
    /**
     * Extra carrying the playlist index in play intents.
     */
    private static final String EXTRA_TRACK_INDEX =
            "com.mivorio.dev130378.app146358.extra.TRACK_INDEX";

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences(
                "com.mivorio.dev130378.app146358.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Current shuffle mode, taken in priority order: the activity's playlist, then the service's
     * mode, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, and, when there is a playlist, its player state and
     * current index. It is skipped if the layout manager was never created. Example: when no row
     * is fully visible (NO_POSITION), 0 is stored.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYBACK_STATE_LISTINDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYBACK_STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PLAYBACK_STATE_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whether it is playing, paused or stopped;
     * false before the service connects.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null) {
            if (playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                return true;
            }
        }
        return false;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the
     * service's local path for it.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the time.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity on the UI thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private int screenRotation = -1;

    /**
     * Loads an ad into the content ad container when the base activity signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the lookup item and the service reference. The
     * binding itself is released earlier, in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and playback state are saved on every pause so that
        // refreshPlaylistAdapter can restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the dialog fields and the flags. The dialog's scroll offset is read
     * from the live view only while the dialog shows; otherwise no offset is saved, and the
     * restore in onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(PROGRESS_START, progressStartPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshAction);
        savedInstanceState.putBoolean(EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * A background of -1 leaves the control strip alone. The text colour goes to applyThemeColor,
     * where -1 means derive one from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * One day in milliseconds, 1000 × 60 × 60 × 24 = 86,400,000, well inside int range. It is the
     * maximum playlist age for loads from onCreate and onRestart.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Refreshes the seek bar and time once per second while the service plays. It reposts itself
     * on the seek bar, or on the time view when there is no seek bar, and stops reposting once the
     * service no longer plays. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        // show the time at this position
                        String soFar = TimeFormatter.format(time);
                        setCurrentTime(soFar);
                    }
                    else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        // show the time at this position
                        String soFar = TimeFormatter.format(time);
                        setCurrentTime(soFar);
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Syncs the time and buttons with the service when it holds this playlist. The title is taken
     * from the service only while the title view is not cached, and the one-second updater starts
     * only while playing. Without a current track, the time reads 0:00.
     */
    private void updateProgress()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                // show the time at this position
                setCurrentTime(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on the
     * device and with the player's state. It returns true when any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Activity whose playlist and services the task reads; it must be set before execute.
         */
        Radio5601 owner;

        @Override
        protected Boolean doInBackground(Void[] params)
        {
            boolean cacheUpdated = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // connected gates the file checks, and downloads start only when NetworkState
                // reports Wi-Fi.
                boolean connected = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isWifiConnected();
                if (owner.audioService != null) {
                    boolean thisPlaylist = owner.playlist.isSamePlaylist(
                            owner.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty stands in for the current
                    // item, so isCurrent can be computed for every row.
                    AudioItem currentItem = thisPlaylist ? owner.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int ii = 0; ii < count; ++ii) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(ii);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        boolean isCurrent = item.matches(currentItem);
                        if (owner.cacheService.isTracked(filename)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(filename);
                            // A pinned entry (downloaded flag set) loses the flag when the network
                            // is down or its file is gone. An unpinned entry in DOWNLOADED state
                            // is marked downloaded again if the file exists and the network is up,
                            // or reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                // pinned -> make sure it is on the local device
                                if (!(connected && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    // file not on local device when it should be
                                    owner.cacheService.setDownloaded(filename, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // not pinned but was downloaded => refresh if file missing
                                if (connected && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(filename, true);
                                }
                                else {
                                    // revert to undownloaded state
                                    owner.cacheService.updateStatus(filename, CacheItem.CacheState.NONE);
                                }
                                // Either outcome for a DOWNLOADED entry counts as a change.
                                cacheUpdated = true;
                            }
                            // Queued downloads start only on Wi-Fi and only for downloadable,
                            // non-live items. Other entries go on to the play-state check.
                            CacheItem.CacheState state = cacheItem.state;
                            // start any queued downloads
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.startDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!thisPlaylist || !isCurrent)) {

                                // An entry left in PLAYING or STREAMING becomes STOPPED unless it
                                // is the current item of the playlist the service holds.
                                owner.cacheService.updateStatus(filename, CacheItem.CacheState.STOPPED);
                                cacheUpdated = true;
                            }
                        }
                        // The current item is then marked STREAMING, PLAYING or PAUSED from the
                        // service's state, whether or not it was tracked before.
                        if (thisPlaylist && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.updateStatus(filename, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    owner.cacheService.updateStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                                cacheUpdated = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.cacheService.updateStatus(filename, CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run and the play states are left
                    // alone.
                    int count = owner.playlist.size();
                    for (int ii = 0; ii < count; ++ii) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(ii);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        if (owner.cacheService.isTracked(filename)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(filename);
                            if (cacheItem.downloaded) {
                                // pinned -> make sure it is on the local device
                                if (!(connected && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    // file not on local device when it should be
                                    owner.cacheService.setDownloaded(filename, false);
                                    cacheUpdated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // not pinned but was downloaded => refresh if file missing
                                if (connected && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.cacheService.setDownloaded(filename, true);
                                }
                                else {
                                    owner.cacheService.updateStatus(filename, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws the list only if the pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean cacheUpdated)
        {
            if (!isCancelled() && cacheUpdated) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Last text set on the status line. It is saved on recreation and restored in onCreate.
     */
    private String statusText;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * On connect, takes the service from the binder, updates the controls, resumes blinking if
     * paused, and reconciles the playlists. A non-empty service playlist that is the same playlist
     * replaces the activity's copy, so the service's current index shows. An empty or missing one
     * is replaced by the activity's playlist, and a different non-empty one is left untouched. Any
     * pending autoplay then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // if we were playing before, update the time and isPlaying states
            updateProgress();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // if paused, enable the blink timer
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // make sure the playlist is up to date
            if (playlist != null && audioService != null) {
                Playlist wasPlaylist = audioService.getPlaylist();
                if (wasPlaylist != null && wasPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(wasPlaylist)) {
                        // replace our playlist with the one that was in the service
                        playlist = wasPlaylist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(wasPlaylist);
                        }
                    }
                }
                else {
                    // service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                // A notification autoplay waits for this point when the playlist was ready before
                // the service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set when cacheConnection connects. While it is null, the cache actions fall back to
     * AudioCacheService intents.
     */
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // tell the audio cache service which data files to use
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Radio5601_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Any queued cache action is dropped along with the binding.
            cacheBound = false;
            pendingCacheAction = null;
        }
    };

    /**
     * Flashes the time display while paused, with each tick flipping its visibility. The paths
     * that stop the timer make the view visible again so it does not stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run()
        {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Puts the playlist into the manager's static slot, then sends SAVE with the file name. The
     * intent carries no playlist, so the slot must be filled first.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(INTENT_ACTION_PLAYLIST_SAVE, null,
                this, Radio5601_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_FILENAME, PLAYLIST_FILENAME);
        Radio5601_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio5601_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared helper whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    /**
     * On return from the background with an expandable playlist, checks the manager's stored
     * status. EXPANDED starts another expansion, SAVED requests a load with a one-day maximum age,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio5601_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // action might have completed while we were in background
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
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
     * Binds to the audio service with its START action and the player type, registers the three
     * local receivers if they are not yet registered, and refreshes the controls. onStop unbinds
     * and unregisters them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // start/bind the service if it existed even before the activity was started
        if (!serviceBound && !serviceBindRequested) {
            // Marked before bindService so a play request before the connection does not bind a
            // second time.
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(INTENT_BROADCAST_AUDIO_STATE_CHANGED);
            audioFilter.addAction(INTENT_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(INTENT_BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(INTENT_BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(INTENT_BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(INTENT_ACTION_RINGTONE_SET);
            ringtoneFilter.addAction(INTENT_ACTION_SET_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(INTENT_BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(INTENT_BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(INTENT_BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // if we were playing before, update the time and isPlaying states
        updateProgress();
    }

    /**
     * Saves an expandable playlist, cancels the cache pass, unbinds the service and unregisters
     * the receivers. The spinner is reset.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The save request is skipped while the manager reports a save already running.
        if (playlistExpandable && ! Radio5601_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The cached title and seek bar views are dropped so the next start looks them up again.
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void setContentView()
    {
        // Uses the shared audio_main layout; onCreate inflates the radio controls into its stub.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores the dialog and status state from a saved bundle, and
     * reads an autoplay request from a fresh launch intent. It then obtains the playlist: if the
     * manager is not loading, an expandable playlist is loaded from file and a non-expandable one
     * is built from resources directly. If the manager is loading, the result arrives later by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio5601_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        // set up list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppResources.getThemeId(this);
        }

        boolean getTrackInfo = false;
        // A saved bundle means recreation; an open dialog or an unfinished lookup makes
        // getTrackInfo true.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            getTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                getTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACKINFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(PROGRESS_START);
            refreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }

        Intent notificationIntent = getIntent();
        if (notificationIntent != null) {
            if (savedInstanceState == null) {
                // Read only on a fresh start, so a rotation does not replay the notification's
                // autoplay.
                autoPlayTrack = notificationIntent.getIntExtra("AutoPlayTrack", -1);
            }
            notificationIntent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;
        // A load already under way will answer by broadcast, so no new request is made here.
        if (! Radio5601_PlaylistManager.isLoading(this)) {
            // check if playlist is expandable
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio5601_track_types,
                    R.array.Radio5601_track_files);
            if (playlistExpandable) {
                // playlist might already be available => start load
                refreshAction = true;
                // Normally a stored playlist up to a day old is accepted; when track info is shown
                // or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !getTrackInfo
                        ? ONE_DAY
                        : 0L);
            }
            else {
                // playlist is not expandable => create it from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same path and id as expandPlaylist's skeleton, but the tracks come straight from
                // the resource arrays.
                builder.path = "Radio5601/radio_playlist_146358_130378_5601";
                builder = builder.fromResources(this,
                        R.array.Radio5601_track_files,
                        R.array.Radio5601_track_titles,
                        R.array.Radio5601_track_descriptions,
                        R.array.Radio5601_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // On recreation the flags restored above stand; on a fresh start they are computed
            // here.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio5601_track_types,
                        R.array.Radio5601_track_files);
                refreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner now, and its EXPANDED or ERROR reply hides it.
            if (Radio5601_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 makes the controls take the toolbar theme's text colour until onToolbarSwatchReady
        // supplies one.
        applyThemeColor(-1);
    }

    /**
     * Builds the two dialogs. OK and cancel on the info dialog both clear showingTrackInfo, so a
     * recreation does not reopen it. Cancelling the progress dialog cancels the lookup and removes
     * the dialog, so the next request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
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

        case TRACK_INFO_PROGRESS_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Forces share into the action bar or removes it, and keeps the refresh item only when
     * refreshAction is set. It then shows a spinner deferred by showRefreshItem, and the base
     * three-argument onCreateOptionsMenu finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu. Shuffle choices change the mode but report not handled, so the
     * base class sees them too, and repeat choices need a playlist. Share builds its text from the
     * service's now-playing track, else from the playlist's current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // This screen always answers that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
            break;

        case R.id.refresh:
            // The scroll row is saved before expansion replaces the list, so the new adapter
            // scrolls back to it.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            itemHandled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            itemHandled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            }
            else {
                itemHandled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
            else {
                itemHandled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
            else {
                itemHandled = false;
            }
            break;

        case R.id.share:
            String nowPlaying = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String track = audioService.getNowPlayingText();
                // The no-track placeholder is never shared as a title.
                if (track != null && track.length() > 0 &&
                        !track.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, track);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item2.uri;
                }
            }
            else {
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        nowPlaying = describeItem(item2);
                    }
                }
            }
            // Falls back to the app name when no track text was found.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppResources.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            itemHandled = true;
            break;

        default:
            itemHandled = false;
            break;
        }
        if (!itemHandled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog, writes each field and hides the heading, divider and text of any empty
     * section; nothing happens if the dialog is not marked as showing or has no view. For the
     * progress dialog, this is where the lookup starts, chosen by item type: stream info for live
     * streams, embedded tags for assets, remote tags otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case TRACK_INFO_DIALOG:
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // An empty title shows the no-title string rather than hiding the section.
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
                tv.setText(trackTitle == null || trackTitle.length() == 0
                    ? getString(R.string.track_has_no_title) : trackTitle);
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist == null || trackArtist.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum == null || trackAlbum.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear == null || trackYear.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast == null || trackShoutcast.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription == null || trackDescription.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the text is laid out; trackInfoScrollY
                        // restores the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            break;

        case TRACK_INFO_PROGRESS_DIALOG:
            final AudioItem pendingItem = gettingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A URL whose last fetch failed skips the network and shows the dialog with
                    // empty stream info.
                    if (isNewBadHtml(pendingItem.uri)) {
                        gettingTrackItem = pendingItem;
                        StreamInfoTask.FetchListener streamCallback = new StreamInfoTask.FetchListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(pendingItem, info);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Only codes -3 and -1 mark the URL as failed, so other errors are
                                // retried on the next request.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(pendingItem, StreamInfo.empty());
                            }
                        };
                        // Kept in trackInfoTask so cancelling the progress dialog can stop it.
                        StreamInfoTask task = new StreamInfoTask(streamCallback);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                    else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                    break;
                }
                gettingTrackItem = pendingItem;
                // Runs when tags arrive: it clears the lookup state and posts the dialog update to
                // the UI thread. A null result falls back to the item's title with empty artist,
                // album and year.
                TrackInfoListener trackCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    trackTitle = info != null ? info.title : pendingItem.title;
                                    trackArtist = info != null ? info.artist : "";
                                    trackAlbum = info != null ? info.album : "";
                                    trackYear = info != null ? info.year : "";
                                    trackShoutcast = "";
                                    trackDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if (pendingItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(trackCallback);
                    trackInfoTask = task;
                    try {
                        String trackName = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder "radio"
                        // and file "a.mp3" open "radio/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            trackName = folder + "/" + trackName;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(trackName);
                        task.execute(descriptor);
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened still shows the dialog, with the item
                        // title only.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(pendingItem, StreamInfo.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    RemoteInfoTask task = new RemoteInfoTask(trackCallback);
                    trackInfoTask = task;
                    task.execute(pendingItem.uri);
                }
            }
            else {
                // With no item to look up, the progress dialog is removed and a toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            Toast.makeText(Radio5601.this,
                                    getText(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();

                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Results for requestSetSound's storage permission under codes 1, 2 and 3. A grant runs
     * setRingtone for the parked position, and any outcome clears the parked request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    private static final String FROM_NOTIFICATION = "fromNotification";
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Play hands the playlist to the service and starts it at the current index. Previous and next
     * go through the service when it holds this playlist; otherwise they move the local index and
     * redraw. The shuffle indicator toggles the mode, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    // start the service to play the requested item
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    // update the adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    // update the adapter
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Uses the effective mode from getPlaylistMode, so the toggle also works before a
                // playlist exists.
                if (getPlaylistMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // With no playlist, the cycle starts from OFF.
                Playlist.RepeatMode repeat =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                case OFF:
                    setRepeatMode
                            (Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode
                            (Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode
                            (Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each context menu entry carries the playlist position as its item id and the action as its
     * group id, as onCreateItemContextMenu adds them. Group 6 is track info, 1 to 3 set sounds, 4
     * shares, 11 to 19 are download and playback actions, and unknown groups go to the base class.
     * Cases that end without acting still return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Stores the item and shows the progress dialog, whose onPrepareDialog starts the lookup.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    gettingTrackItem = infoItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        AudioItem menuItem;
        boolean playbackRequested = false;
        switch (groupId) {
        case 1:
            if (ringtoneEnabled) {
                // Without the write-settings permission, the request is parked and the settings
                // screen is asked for first.
                if (canWriteSettings()) {
                    requestSetSound(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            break;

        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;

        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;

        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    menuItem = playlist.getItem(position);
                    if (menuItem != null) {
                        String nowPlaying = describeItem(menuItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to,
                                    AppResources.getAppName(this, appNameResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

        // Downloads a downloadable, non-live item and has playback start afterwards through a
        // PendingIntent. The play intent carries the index, player type, playlist id, manager
        // prefix, title and a PendingIntent for a playlist LOAD request.
        case 11:
            // download the item, then play it
            if (playlist != null) {
                menuItem = playlist.getItem(position);
                if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                    // Distinct request codes keep one PendingIntent from replacing another built
                    // from an equal intent, since Android matches PendingIntents on request code
                    // and intent but not on extras.
                    int requestCode = RequestCodes.next();

                    // intent to start playback of the playlist item
                    final String trackName = menuItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                    playIntent.putExtra(INTENT_EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);

                    // pass the relevant playlist information - ID, name and PlaylistManager actions
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio5601_PlaylistManager.getActionPrefix());
                    if (trackName != null && ! trackName.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", trackName);
                    }
                    // The LOAD intent names PLAYLIST_FILENAME and is wrapped under its own request
                    // code.
                    Intent loadActionIntent = Radio5601_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadActionIntent, 0));

                    PendingIntent cacheIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                    // Without a PendingIntent the action ends with a toast.
                    if (cacheIntent == null) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A connected cache service takes the request directly; otherwise the same
                    // request goes through an AudioCacheService intent with autoplay set.
                    if (cacheService != null) {
                        cacheService.download(menuItem.uri, false, true,
                                cacheIntent);
                    }
                    else {
                        Intent intent = new Intent(INTENT_CACHE_DOWNLOAD,
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(INTENT_EXTRA_CACHE_FROM_URI, menuItem.uri);
                        intent.putExtra(INTENT_EXTRA_CACHE_AUTOPLAY, true);
                        intent.putExtra(INTENT_EXTRA_CACHE_AUTOPLAY_INTENT, cacheIntent);
                        startService(intent);
                    }
                    playbackRequested = true;
                }
            }
            break;

        // Same as group 11 but only downloads, with autoplay off.
        case 12:
            // download the item
            if (playlist != null) {
                menuItem = playlist.getItem(position);
                if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.startDownload(menuItem.uri);
                        return true;
                    }
                    Intent intent = new Intent(INTENT_CACHE_DOWNLOAD,
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(INTENT_EXTRA_CACHE_FROM_URI, menuItem.uri);
                    intent.putExtra(INTENT_EXTRA_CACHE_AUTOPLAY, false);
                    startService(intent);
                    return true;
                }
            }
            break;

        // Cancelling needs the connected cache service; without it nothing happens.
        case 13:
            // cancel the download
            if (playlist != null && cacheService != null) {
                AudioItem cacheItem = playlist.getItem(position);
                if (cacheItem != null) {
                    cacheService.cancelDownload(cacheItem.uri);
                    return true;
                }
            }
            break;

        // Both groups just play the row.
        case 14:
        case 15:
            playTrack(position);
            playbackRequested = true;
            break;

        // Pause acts only on the current row of the playlist the service holds.
        case 16:
            // pause the current track
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
            {
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            break;

        // Stop, like pause, acts only on the current row of the service's playlist.
        case 17:
            // stop the current track
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
            {
                audioService.playerType = RADIO_PLAYER_TYPE;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            break;

        // Resets the stored progress to 0, and for the current row of the service's playlist
        // resets the player too. The list is redrawn when anything was cleared.
        case 18:
            // clear the stored playback status of the item
            if (audioService != null && playlist != null) {
                boolean cleared = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(position), 0);
                    }
                    cleared = true;
                }
                else if (cacheService != null) {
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

        // Deletes the cached file through the bound service or through a DELETE intent.
        case 19:
            // delete the downloaded file
            if (playlist != null) {
                menuItem = playlist.getItem(position);
                if (menuItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(menuItem.uri);
                        return true;
                    }
                    Intent intent = new Intent(INTENT_CACHE_DELETE,
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(INTENT_EXTRA_CACHE_FROM_URI, menuItem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        if (playbackRequested) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds a row's context menu with the group id as the action and the item id as the position,
     * matching onContextItemSelected. Track info needs a non-null item, and the other entries
     * follow their flags. An invalid position or a missing playlist gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching setRingtone's refusal on devices without a
            // phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

}
