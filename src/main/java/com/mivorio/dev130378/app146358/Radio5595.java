/*
 * Runs the radio screen: it lists a playlist in a RecyclerView and drives a bound AudioService by
 * sending it play, pause, stop, next and previous intents. The playlist is either built at once
 * from resource arrays or loaded and expanded by Radio5595_PlaylistManager, whose results arrive
 * as local broadcasts in PlaylistManagerReceiver. onStart binds the service and registers the
 * three receivers, and onStop saves the playlist, unbinds and unregisters them, so service and
 * receiver references are only live between those two calls. Context menu entries on a row set
 * ringtones through a two-step permission flow held in pendingSoundType and pendingTrackIndex,
 * share text, start cache downloads, or fetch track info in background tasks whose results appear
 * in two managed dialogs.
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
 * Activity for Radio 5595
 */
public class Radio5595 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other value goes
     * to playTrack, which makes that row current in the local playlist and asks the service to
     * play it.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        // click play that track
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item ID is set to the row position, so onContextItemSelected reads the track
     * index back with getItemId() and chooses the action by group ID. With the flag fields as
     * declared, only the share entry is added besides track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an out-of-range position leaves the menu empty, with no header.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        // A null item gets the generic header and no track-info entry, but the sound and share
        // entries below are still added for that position.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            String trackInfo = getString(R.string.audio_context_menu_track_info);
            menu.add(CTX_MENU_GROUP_TRACK_INFO, position, Menu.NONE, trackInfo);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs isNoPhone() to be true. setAsSound applies the same test
        // again before it sends a ringtone request.
        if (ringtoneAllowed && isNoPhone()) {
            String ringtone = getString(R.string.audio_context_menu_ringtone);
            menu.add(CTX_MENU_GROUP_RINGTONE, position, Menu.NONE, ringtone);
        }
        if (notificationAllowed) {
            String notificationSound = getString(R.string.audio_context_menu_notification_sound);
            menu.add(CTX_MENU_GROUP_NOTIFICATION, position, Menu.NONE, notificationSound);
        }
        if (alarmAllowed) {
            String alarmSound = getString(R.string.audio_context_menu_alarm_sound);
            menu.add(CTX_MENU_GROUP_ALARM, position, Menu.NONE, alarmSound);
        }
        if (shareAllowed) {
            String shareSong = getString(R.string.audio_context_menu_share);
            menu.add(CTX_MENU_GROUP_SHARE, position, Menu.NONE, shareSong);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio5595_activity_title);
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
        return activityHelper.isReachable(this, "material");

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen that requestWriteSettingsPermission
     * opened with code 50. resultCode is not used; canWriteSettings() is checked again instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_PERMISSION) {
            // When the permission is now granted and a request is still pending, the second step
            // (the storage permission check) resumes with the stored request type and row.
            if (canWriteSettings()) {
                // pendingSoundType holds a REQUEST_CODE_SET_* value (1, 2 or 3), not a
                // RingtoneManager type. setAsSoundWithPermission maps it to the RingtoneManager
                // type.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    // Got permission, go set the sound
                    setAsSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                // When the permission was refused, the pending request is dropped so a later grant
                // cannot replay it.
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Runs for every request code, so the base class still receives results it started itself.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches clicks by view id. The play, pause and stop buttons are wired to this listener in
     * onCreate, and the other ids are handled when their views use this listener too.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Before playing, the current playlist is handed to the service so the service plays
            // this list. The index sent is the playlist's current index, or 0 when there is no
            // playlist.
            if (audioService != null) {
                // Play current track in current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // The intent's action and target class come from the bound service, so it reaches
                // the running instance through startService even though the activity is already
                // bound.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When this playlist is the one loaded in the service, the service moves to the
            // previous track. Otherwise only the local current index moves, and the adapter
            // redraws so the highlighted row follows. With no playlist a toast reports the error.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same three cases as previous. The local advance passes AdvanceMode.MANUAL because
            // the user asked for the next track.
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes. SEQUENTIAL becomes SHUFFLE, and any other value,
            // including a null shuffleMode on the playlist, becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // cycle repeat mode
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
            // The mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a
            // null repeatMode counts as OFF, so the first tap picks ONE_TRACK.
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
        }
    }

    /**
     * The item ID is the row index set in onCreateItemContextMenu. An ID of -1 comes from some
     * other menu and goes to the base class. Unknown groups also go to the base class. Known
     * groups that reach a break still return true at the end, so the event is consumed even if
     * nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        // Setting a sound is two steps. If WRITE_SETTINGS is already allowed, the flow goes
        // straight to the storage permission check. If not, the user is first sent to the system
        // settings screen, and onActivityResult continues from the stored pending values.
        case CTX_MENU_GROUP_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, index);
                }
                return true;
            }
            break;
        case CTX_MENU_GROUP_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION, index);
                }
                return true;
            }
            break;
        case CTX_MENU_GROUP_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setAsSoundWithPermission(REQUEST_CODE_SET_ALARM_SOUND_PERMISSION, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND_PERMISSION, index);
                }
                return true;
            }
            break;
        // Share text comes from the selected row. A missing playlist or item shows an error toast
        // and nothing is shared. Empty text falls back to a "listening to" line with the app name.
        case CTX_MENU_GROUP_SHARE:
            if (shareAllowed) {
                // Generate share intent
                String nowPlaying = "";
                int errorResId = -1;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        nowPlaying = buildNowPlayingText(audioItem);
                    } else {
                        errorResId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    errorResId = R.string.error_no_playlist;
                }
                Intent shareIntent = null;
                if (errorResId != -1) {
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                } else {
                    String shareText = nowPlaying;
                    if (nowPlaying.length() == 0) {
                        shareText = getString(R.string.listening_to, AppResources.getAppName(this, appResId));
                    }
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;
        // Only records the item and opens the progress dialog. The actual lookup starts in
        // onPrepareDialog when that dialog is about to show.
        case CTX_MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        // Only downloadable items that are not live streams can be cached. The PendingIntent built
        // here plays this row once the download finishes. It carries the playlist id, the manager
        // prefix, the title and a nested PendingIntent that reloads the playlist file.
        case CTX_MENU_GROUP_CACHE:
            if (playlist != null) {
                AudioItem cacheItem = playlist.getItem(index);
                if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next(). With
                    // flags 0, getService returns an existing matching PendingIntent unchanged
                    // instead of replacing its extras.
                    int requestCode = RequestCodes.next();
                    Playlist p = playlist;
                    String title = cacheItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                    if (p != null)
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", p.id);
                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio5595_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                    Intent intent = Radio5595_PlaylistManager.createLoadIntent(this, "Radio5595_playlist.json");
                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                    PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pi != null) {
                        // A bound cache service takes the download directly. Otherwise a DOWNLOAD
                        // intent starts AudioCacheService with AUTOPLAY true and the play
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(cacheItem.uri, false, true, pi);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pi);
                            startService(downloadIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // Queues a download without autoplay, through the bound service or a DOWNLOAD intent with
        // AUTOPLAY false.
        case CTX_MENU_GROUP_STORE_CACHE:
            if (playlist != null) {
                AudioItem cacheItem = playlist.getItem(index);
                if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.startDownload(cacheItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", cacheItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                }
            }
            break;
        // Cancelling needs the bound cache service. Without it the case breaks and still returns
        // true.
        case CTX_MENU_GROUP_STOP_CACHING:
            if (playlist != null && cacheService != null) {
                AudioItem cacheItem = playlist.getItem(index);
                if (cacheItem != null) {
                    cacheService.cancelDownload(cacheItem.uri);
                    return true;
                }
            }
            break;
        // Streaming and playing from cache both go through playTrack. Which source is used is not
        // decided here.
        case CTX_MENU_GROUP_PLAY_STREAM:
        case CTX_MENU_GROUP_PLAY_CACHED:
            playTrack(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pauses only when this playlist is in the service and the row is its current index. Any
        // other row is ignored, but the event is still consumed. Autoplay is switched off first so
        // the service does not resume on its own.
        case CTX_MENU_GROUP_PAUSE:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            break;
        // Same rules as pause, sending the stop action instead.
        case CTX_MENU_GROUP_STOP_PLAYING:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            break;
        // For the current row of the playing list, the player is reset and the cached progress set
        // to 0. For any other row only the cached progress is reset, which needs the bound cache
        // service. The list is redrawn only when something changed.
        case CTX_MENU_GROUP_SEEK_TO_BEGINNING:
            if (audioService != null && playlist != null) {
                boolean updated = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (cacheService != null)
                        cacheService.updateProgress(playlist.getItemUri(index), 0);
                    updated = true;
                } else {
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getItemUri(index), 0);
                        updated = true;
                    }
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
        // Deletes the cached file through the bound service, or by sending a DELETE intent to
        // AudioCacheService when it is not bound.
        case CTX_MENU_GROUP_REMOVE_CACHE:
            if (playlist != null) {
                AudioItem cacheItem = playlist.getItem(index);
                if (cacheItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(cacheItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", cacheItem.uri);
                        startService(deleteIntent);
                    }
                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views, restores saved state, then chooses how to get the playlist. The broadcast
     * manager must exist before onStart registers the receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio5595_activity_title);

        // Reference controls with ViewStub
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            // inflate() replaces the stub with radio_controls. setInflatedId(View.NO_ID) lets the
            // inflated root keep its own id.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Set up the buttons and tell them to call us back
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

        // Configure the cardList
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it skips a full relayout when
        // the adapter is notified.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme id has not been resolved yet. It is later passed to
        // AppResources.getAppName for the fallback share text.
        if (appResId == -1)
            appResId = AppResources.getThemeId(this);

        // restore the state
        boolean restoredTrackInfo;
        // Brings back the track info dialog state, the status text and the refresh-action flags.
        // restoredTrackInfo also becomes true when an item was still being fetched, because
        // GettingTrackInfo is saved only while a lookup is pending.
        if (savedInstanceState != null) {
            restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) restoredTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null status text is pushed to the title view; on a fresh start the view
            // keeps its layout text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // get the index of a track to play
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // There are three paths. If the manager is idle and the playlist can be expanded, the
        // saved playlist is loaded and the refresh action shown. If the manager is idle and the
        // playlist cannot be expanded, a playlist is built at once from the resource arrays. If
        // the manager is busy, the code waits for its broadcast.
        if (!Radio5595_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio5595_track_types, R.array.Radio5595_track_files);
            if (playlistExpandable) {

                // Tells onCreateOptionsMenu to keep the refresh item. The max age passed below is
                // DAY_MILLIS (86,400,000 ms, 24 × 60 × 60 × 1000), or 0 when track info is being
                // shown or restored.
                needRefreshAction = true;

                // load playlist, forcing a reload when track info is being restored
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? DAY_MILLIS : 0L);

            } else {
                // build a new playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same path, source, modes and id that refreshPlaylist gives its
                // expander, so both ways of building describe one playlist.
                expander.path = "Radio5595/radio_playlist_146358_130378_5595";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Radio5595_track_files, R.array.Radio5595_track_titles,
                        R.array.Radio5595_track_descriptions, R.array.Radio5595_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name. Every playlist this screen builds therefore
                // carries the same id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Creates the adapter on first use and may start autoplay, which needs
                // audioService; before the service connects, autoplay waits for
                // onServiceConnected.
                updateTrackList();
            }
        } else {
            // On recreation the flags restored from the bundle are kept. Only a fresh start
            // recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio5595_track_types, R.array.Radio5595_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is running, the refresh spinner is started, or left pending until
            // the menu exists.
            if (Radio5595_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialogs made here are kept by the Activity and reused until removeDialog(id). The track-info
     * view is stored in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
     * fields and scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // track info
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK, and on cancel below, stops a later save
                                // from reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            // Indeterminate progress dialog shown while a lookup runs. Cancelling it stops the
            // task and removes the dialog, so the next showDialog builds a fresh one. Nothing
            // happens on cancel if no task is set.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed. The refresh item is kept
     * only when needRefreshAction is set, and is stored in refreshItem so updateRefreshAction can
     * swap in a progress view. A refresh started before the menu existed gets its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's three-argument overload, not from the standard
        // one-argument form.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same container that onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) interrupts a running lookup before the activity goes. The service reference is
     * cleared, and the service connection itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Cases that set handled return true at once. The shuffle items do not set it, so the base
     * class also sees them, and the repeat items do so only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // Saves the scroll position and player state first, so they survive the playlist being
        // replaced when the expansion broadcast arrives.
        case R.id.refresh:
        {
            // save the state of the playlist
            savePlaybackState();

            // start playlist expansion
            refreshPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        // Uses the service's now-playing text whenever it has a current track, even one from
        // another playlist, but skips the "no track" placeholder. A remote item's URI is appended
        // after a space. With no such track, the local current item is used. Empty text falls back
        // to the app name.
        case R.id.share:
        {
            // generate share intent
            String nowPlaying = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = nowPlaying;
            if (nowPlaying.length() == 0) {
                shareText = getString(R.string.listening_to, AppResources.getAppName(this, appResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            handled = true;
            break;
        }
        case R.id.shuffle_mode_on:
            setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // Sends the stop action when the service is bound, and always counts as handled.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        if (handled)
            return true;

        if (super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    /**
     * Saves the scroll position and player state on every pause, because the activity may be
     * killed after this point.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // clear flag so that a subsequent onResume() will know whether activity was re-created or returned
        retainingInstance = false;
    }

    /**
     * Runs before each showing of a dialog. For track info it fills each section from the
     * trackInfo* fields. A null or empty value hides that section's heading, divider and text, and
     * the title falls back to a "no title" string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                // set up title
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // set up artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // set up album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // set up year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // set up shoutcast metadata
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // set up description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The restore is posted so it runs after the dialog has laid out the
                            // text; scrolling earlier would be clamped to the empty content.
                            // trackInfoScrollY comes from the saved bundle or is 0 for fresh info.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Starts the lookup for gettingTrackInfo. Live streams are queried with StreamInfoTask.
        // Asset files are read through AssetInfoTask. Other items use RemoteInfoTask on their URI.
        // If no item is pending, the progress dialog is removed on the main thread.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // only query a stream that has not already failed to return metadata
                    if (isNewBadHtml(audioItem.uri)) {
                        // track current audioItem
                        gettingTrackInfo = audioItem;

                        StreamInfoTask.FetchListener listener = new StreamInfoTask.FetchListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // A null or empty result records this URI in lastBadHtml, so the
                                // next lookup of the same stream skips the network.
                                if (info == null || info == StreamInfo.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 mark the URL as bad. Every error
                                // still shows the dialog with empty stream info.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                                showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        };

                        // The task is kept in trackInfoTask so cancelling the progress dialog or
                        // onDestroy can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        // use existing info
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    // Non-stream results are applied through mainHandler, which was created with
                    // the activity, so the dialog and field changes run on that thread. A null
                    // info keeps the item's title and blanks album, artist and year.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        if (info != null) {
                                            trackInfoTitle = info.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                        } else {
                                            trackInfoTitle = audioItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as a file descriptor under the playlist folder. For
                    // example, folder "radio" and URI "a.mp3" give the asset path "radio/a.mp3",
                    // while an empty or null folder leaves the URI unchanged.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The request code is the REQUEST_CODE_SET_* value (1, 2 or 3) that was passed to
     * requestPermissions. It is mapped to its RingtoneManager type, and only the first grant
     * result is checked because only one permission was requested. The pending values are cleared
     * after every result, including codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int soundType;
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                soundType = RingtoneManager.TYPE_RINGTONE;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND_PERMISSION:
                soundType = RingtoneManager.TYPE_ALARM;
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the playlist can be expanded, ads are reset and the screen syncs with the manager's
     * stored status. EXPANDED starts a new expansion, and SAVED loads the file with a one-day max
     * age. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Radio5595_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // load playlist
                loadPlaylist(DAY_MILLIS);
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
     * Sets retainingInstance while a configuration change is under way. onPause clears it again,
     * so the flag is only true during that change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // indicate that instance is being retained (to avoid stopping service)
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones read in onCreate, including the spelling "LastBad7Html". The
     * dialog's scroll offset is read live only while the dialog is showing. Otherwise the key is
     * left out and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // GettingTrackInfo is written only when a lookup is pending. onCreate treats its presence
        // as restored track info and forces the playlist reload.
        if (gettingTrackInfo != null)
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Reads the preferred player type, then binds the audio service once. bindRequested stops a
     * second bind while the first connection is still pending.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get user's preferred player
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for updates from AudioService
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register for updates from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register for updates from Radio5595_PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update player UI
        updatePlayerUi();
    }

    /**
     * Saves the playlist unless the manager is already saving, and cancels the cache sync. It then
     * unbinds, unregisters all three receivers and drops the cached title and seek bar views, so
     * later calls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // save the playlist if it is not pending save
            if (!Radio5595_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Release service connection
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister from updates
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister from updates from SetRingtoneService
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister from updates from PlaylistManager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A hex of -1 means no toolbar colour was found, and the control bar keeps its background. The
     * text colour is then applied, and -1 there means it is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int hex, int textColor) {
        // Apply color to inline music control toolbar.
        if (hex != -1) {
            toolbarColor = hex;
            LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Overrides the hook without calling super, so nothing happens here when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Gives the layout to the base class's setContentView() hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, appends the URI for
     * remote items, and wraps the result in the listening_to format. For example, title "Song",
     * album "A", artist "B" and an empty year give "Song (A, B)". An empty title falls back to the
     * URI, and a null item gives the format with "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Add other metadata
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Append the url
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                // Fall back to source url
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Group IDs for the row context menu. They must stay distinct because onContextItemSelected
     * switches on them, and the item ID is kept free for the row index.
     */
    private static final int CTX_MENU_GROUP_TRACK_INFO = 6;
    private static final int CTX_MENU_GROUP_RINGTONE = 1;
    private static final int CTX_MENU_GROUP_NOTIFICATION = 2;
    private static final int CTX_MENU_GROUP_ALARM = 3;
    private static final int CTX_MENU_GROUP_SHARE = 4;

    private static final int CTX_MENU_GROUP_PAUSE = 16;
    private static final int CTX_MENU_GROUP_STOP_PLAYING = 17;
    private static final int CTX_MENU_GROUP_SEEK_TO_BEGINNING = 18;
    private static final int CTX_MENU_GROUP_CACHE = 11;
    private static final int CTX_MENU_GROUP_PLAY_STREAM = 14;
    private static final int CTX_MENU_GROUP_PLAY_CACHED = 15;
    private static final int CTX_MENU_GROUP_STORE_CACHE = 12;
    private static final int CTX_MENU_GROUP_STOP_CACHING = 13;
    private static final int CTX_MENU_GROUP_REMOVE_CACHE = 19;

    /**
     * Code 50 marks the system write-settings screen. Codes 1 to 3 are used both as permission
     * request codes and as pendingSoundType values, which is why they are mapped back to
     * RingtoneManager types.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_PERMISSION = 50;
    private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND_PERMISSION = 3;

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Used as the max age when loading
     * the saved playlist.
     */
    private static final long DAY_MILLIS = 86400000L;

    /**
     * Ids for the two dialogs, switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Broadcast receiver for events from SetRingtoneService. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the ringtone-set and error actions it was registered for; neither branch
            // does anything yet.
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Broadcast receiver for events from PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager. Loaded and expanded playlists replace the local one and
         * are synced into the service. NOT_LOADED triggers an expansion from resources, and ERROR
         * stops the spinner after a failed expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the new playlist to the service if it has none or the same one
                boolean useNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the playlist from the manager
                Playlist newPlaylist = Radio5595_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);

                    // update the UI
                    updateTrackList();
                    savePlaylist();

                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, a fresh expansion from the resource arrays is
                // started.
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // hand the new playlist to the service if it has none or the same one
                boolean useNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the playlist from the manager
                Playlist newPlaylist = Radio5595_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);

                    // update the UI
                    updateTrackList();

                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with valueOf, which throws IllegalArgumentException
                // for a name PlaylistStatus does not have. Only ERROR_EXPANDING has an effect.
                String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // stop progress spinner
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Broadcast receiver for events from AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Broadcast receiver for events from AudioService. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless this screen's playlist is the one in the service, so
         * another screen's playback never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
                String statusTag = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names an unknown state.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusTag);
                switch (status) {
                // A new track is starting: show its title and the pause button, stop any blinking,
                // and reset the progress to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                // Progress goes back to 0:00 and the play button returns. The title is cleared
                // unless it already shows the "no track" placeholder.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // updatePlayerUi restarts the one-second progress loop while the service plays.
                case Playing:
                    updatePlayerUi();

                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // While paused, the blinker toggles the elapsed time between shown and hidden.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. Once playback has stopped and the
                // title was cleared, new text is blanked so the cleared title stays.
                if (text != null && text.length() != 0) {
                    // keep the cleared status once playback has stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                // Service errors appear in the title slot instead of a toast.
                String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /** A task to synchronize cache data with the playlist and audio service state. */
    final class CacheSyncTask extends AsyncTask {
        Radio5595 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean updated = false;
            if (currentPlaylist != null && radio.cacheService != null) {
                // allowCache needs any network and allowDownload needs Wi-Fi. With no network,
                // every downloaded entry is marked as not downloaded.
                boolean allowCache = NetworkState.isAvailable();
                boolean allowDownload = NetworkState.isWifiConnected();
                if (radio.audioService != null) {
                    boolean isPlaylistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in as the current
                    // one.
                    AudioItem curItem = isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(curItem);
                            if (radio.cacheService.isTracked(key)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(key);
                                // For example, an entry flagged downloaded whose file is gone is
                                // set to not downloaded. An entry in state DOWNLOADED without the
                                // flag gets the flag if its file exists, and otherwise falls back
                                // to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(allowCache && radio.isCacheFileAvailable(cacheItem.fileName))) {
                                        radio.cacheService.setDownloaded(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        radio.cacheService.setDownloaded(key, true);
                                    } else {
                                        radio.cacheService.updateStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // start the queued request
                                        radio.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrent)) {
                                    radio.cacheService.updateStatus(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is skipped
                            // and its status stays as it was.
                            if (isPlaylistPlaying && isCurrent) {
                                // refresh state for current item
                                CacheItem.CacheState state;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                radio.cacheService.updateStatus(key, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked; play states
                    // are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (radio.cacheService.isTracked(key)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (allowCache && radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && radio.isCacheFileAvailable(cacheItem.fileName)) {
                                        radio.cacheService.setDownloaded(key, true);
                                    } else {
                                        radio.cacheService.updateStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // The list is redrawn only for an uncancelled run that changed something.
            Boolean updated = (Boolean) o;
            if (!isCancelled() && updated && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // audio service stuff
    int appResId = -1;
    /**
     * Hold a sound request between the permission steps. -1 in both means nothing is pending, and
     * onActivityResult acts only when both are set.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    private AudioCacheService cacheService;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Read from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound follows the connection callbacks. bindRequested covers the time between
     * bindService and connection, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Decide which sound and share entries the row context menu offers and which of them
     * onContextItemSelected accepts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Each receiver field is non-null only while registered, between onStart and onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * On connect, the service is taken from the binder's reference and the controls are refreshed,
     * with the blinker started if paused. The playlists are then reconciled: a non-empty service
     * list with the same identity replaces the local one, and an empty service gets the local one.
     * Pending autoplay runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // The service's own instance is used, so its current index and player
                        // state carry into the list, and the adapter is pointed at it.
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // update the RecyclerView
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launch intent is played once and then reset to -1.
                // Otherwise autoPlayFirst starts the first row.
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
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Selects the shared cache file first, then merges this screen's cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache("Radio5595_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Looked up lazily with findViewById. onStop and playTrack null some of them so the next use
     * looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private CacheSyncTask syncTask;

    /**
     * The state the blinker shows on its next tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the activity's thread.
     */
    private final Handler mainHandler = new Handler();

    // toggles the elapsed time visibility while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position once a second. It posts itself again only while the service is
     * playing, so pausing or stopping ends the loop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setTimeText(TimeFormatter.format(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setTimeText(TimeFormatter.format(ms));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shared by all instances; used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;
    private int rotation = -1;
    /**
     * Mirrors the title text so it can be saved and restored even when no view is attached.
     */
    private String statusText;

    // recycler view stuff
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index from the launch intent to play once the playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * True when the resource arrays describe a playlist that the manager can expand. It decides
     * between loading and building the playlist, and whether onStop saves.
     */
    private boolean playlistExpandable;
    private int toolbarColor;

    // track info stuff
    private View trackInfoView;
    /**
     * Fields shown by the track info dialog. showTrackInfo or the non-stream listener fills them,
     * onPrepareDialog reads them and onSaveInstanceState saves them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; null when no lookup is pending.
     */
    AudioItem gettingTrackInfo;

    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last stream URL that returned no metadata. It is volatile because fetch callbacks write
     * it and onPrepareDialog reads it.
     */
    volatile String lastBadHtml;

    /**
     * needRefreshAction keeps the refresh item in the menu. startProgressPending remembers a
     * spinner that was asked for before the menu existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressPending;
    private boolean retainingInstance = false;
    private MenuItem refreshItem;
    private PlaylistLoadTask playlistLoadTask;

    private boolean isNewBadHtml(String newUrl) {
        return newUrl != null && !newUrl.equals(lastBadHtml);
    }

    /**
     * Needs the bound cache service, which maps the stored file name to a local path before the
     * existence check. Null or empty names count as unavailable.
     */
    private boolean isCacheFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * The current playlist's repeat mode, or OFF without a playlist.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Second step of setting a sound: it needs WRITE_EXTERNAL_STORAGE. If already granted, the
     * sound is set at once and the pending values cleared. If the system wants a rationale, a
     * confirm dialog asks first. Otherwise the system request starts with requestType as its code,
     * and onRequestPermissionsResult maps it back. For example, type 2 leads to TYPE_NOTIFICATION.
     */
    private void setAsSoundWithPermission(int requestType, int index) {
        pendingSoundType = requestType;
        pendingTrackIndex = index;
        // Check permission to write external storage
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show system permission request dialog
                                ActivityCompat.requestPermissions(Radio5595.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            default:
                                // Reset permission request
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset permission request
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted, go set the sound
            switch (requestType) {
                case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset permission request
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than maxAge ms. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        // start playlist manager service to load the playlist
        Intent loadIntent = new Intent("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.action.LOAD", null, this, Radio5595_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio5595_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);

    }

    /** Ends the track info lookup: no task runs and no item waits for its info. */
    void clearTrackInfoState() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** Newly filled track info fields show from the top of the dialog. */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built afresh on its next show. */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Shows stream metadata. Fields and dialogs change on the main thread through mainHandler.
     * With real info, the title becomes the item title, two line breaks and the song title; for
     * example "Jazz" and "Tune" give "Jazz", an empty line, then "Tune". The shoutcast section
     * lists status, listeners, peak, maximum and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        trackInfoTask = null;
        gettingTrackInfo = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle += eol + eol + info.getSongTitle();

                        String online = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        online += eol + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        online += eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
                        online += eol + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
                        online += eol + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        trackInfoShoutcast = online;

                    } else {
                        // Without info, only the item's title and description are shown.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Separate from getPreferences(): this file holds the repeat and shuffle modes, while the
     * activity's own preferences hold the scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The playlist is set as the manager's current one before SAVE starts, so the manager writes
     * this instance to the file.
     */
    private void savePlaylist() {
        // start the save intent using the service
        Intent saveIntent = new Intent("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.action.SAVE", null, this, Radio5595_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio5595_playlist.json");
        Radio5595_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Gives newList to the service while keeping playback on the right track. If the service's
     * list does not match the local one and is a different playlist, the service is left
     * untouched. For the same playlist, the current index is found again in newList. The service's
     * player state is copied in every case where it had a playlist.
     */
    private void setServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // fix the new playlist's current position in case lists have changed
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // copy player state from the service
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Looks in order at the local playlist, then the service, then falls back to SEQUENTIAL. A
     * local playlist wins even when its shuffleMode is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Only checks that the service holds this playlist, not whether it is playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets the local current index, then looks the item up through the adapter, so the index must
     * be valid for the adapter. The service gets the playlist with autoplay off and a play intent
     * for that index. trackTitleView is cleared so the next title update finds the view again. If
     * the service is not yet bound, a bind is requested; otherwise the controls refresh.
     */
    private void playTrack(int trackIndex) {

        // set the current index in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Used only in error messages. Any type other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResId);
    }

    /**
     * Gives the manager a freshly built playlist with the same path and id as onCreate, then sends
     * EXPAND with the resource arrays, the file name and a request to save afterwards. The result
     * arrives as PLAYLIST_EXPANDED, which stops the spinner.
     */
    private void refreshPlaylist() {

        // Start playlist refresh (expand)
        Intent expandIntent = new Intent("com.mivorio.dev130378.app146358.Radio5595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio5595_PlaylistManager.class);

        // First set the current playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio5595/radio_playlist_146358_130378_5595";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio5595_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5595_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5595_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5595_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5595_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio5595_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // start the progress bar animation
        updateRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards points it at the current playlist. It
     * restores the saved scroll row from "listIndex", then runs pending autoplay once the service
     * is known.
     */
    private void updateTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio5595);
            recyclerView.setAdapter(adapter);
        } else {
            // playlist could either be modified or replaced
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay takes over only a stopped service, or one paused on another playlist. A
                // list that is playing, or paused on this playlist, is not interrupted. The
                // request is used up either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending first-track autoplay this returns before the final reset; the
                // flag is already false in that case.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * First step of setting a sound. The request is stored, then a confirm dialog offers the
     * system write-settings screen for this package. OK opens that screen with code 50, and
     * onActivityResult continues from there. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {

        pendingSoundType = requestType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show system settings screen for writing settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_PERMISSION);
                        break;
                    default:
                        // Reset permission request
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset permission request
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Needs mounted external storage. Live streams are rejected, and ringtones are refused when
     * isNoPhone() is false. Otherwise SetRingtoneService gets the item, the playlist folder and
     * the RingtoneManager type, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage ready
            String errorMessage = null;
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(soundType);
                        errorMessage = getString(R.string.unable_to_set_live_stream, soundTypeName);
                    } else if (!isNoPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    } else {
                        // Set ringtone in the background
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }
            } else {
                errorMessage = getString(R.string.error_no_playlist);
            }
            if (errorMessage != null)
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            // External storage unmounted or read-only
            String soundTypeName = getSoundTypeName(soundType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when there is no TelephonyManager or when the device reports a phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isNoPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 there is no runtime check, so the permission counts as granted. From 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) under "listIndex", together
     * with the player state name and current index. commit() writes synchronously. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        // save the scroll position of the list
        int pos;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            // save the listIndex in shared preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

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
     * -1 takes the text colour from the toolbar theme. If the theme attribute is missing, the
     * previous textColor stays. The accent colour is derived from the text colour but not applied
     * here, and only play, pause, stop, the title and the time are tinted.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        accentColor = textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives into the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up once and kept. onStop does not clear this reference.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. The cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create()
                .show();
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing toasts. The
     * menu paths pass null, which shows nothing.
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
     * Updates the service and the local playlist, then stores the name under REPEAT_MODE in
     * getPrefs().
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // save the repeat mode and update local playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // store values for next time app is started
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(toastText);
    }

    /**
     * Sets the mode directly on both the local and the service playlist objects, then stores it
     * under PLAYLIST_MODE.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toastText) {
        // save the shuffle mode and update local playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // store values for next time app is started
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(toastText);
    }

    /**
     * Exactly one of play and pause is shown. For example, while the service plays another
     * screen's list, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // only show as playing when this playlist is the one playing
        playing = (playing && isPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Works only while this playlist is in the service. The title is set only when trackTitleView
     * is null, which happens after onStop or playTrack drops it. The time is shown, the one-second
     * loop starts while playing, and the buttons follow the play state.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int ms = audioService.getPosition();
                String time;
                if (ms != -1) {
                    time = TimeFormatter.format(ms);
                } else {
                    time = "0:00";
                }
                setTimeText(time);

                // begin repeat of refresh runnable
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // update button visible states
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * With the refresh item present, its action view becomes the progress layout and nothing stays
     * pending. Without it, startProgressPending stays true and onCreateOptionsMenu applies the
     * spinner later.
     */
    private void updateRefreshAction() {
        boolean flag = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            flag = false;
        }
        startProgressPending = flag;
    }

    /**
     * Restores the plain refresh icon and drops any pending spinner request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }
}
