/*
 * A RecyclerView lists the playlist while the control buttons send action intents to AudioService,
 * bound by playerConnection from onStart. The playlist comes straight from resource arrays or,
 * when expandable, from Radio5602_PlaylistManager, whose load, expand and save broadcasts
 * PlaylistManagerReceiver applies to the adapter and the service. AudioServiceReceiver and a
 * once-a-second progress runnable keep the title, elapsed time and play/pause buttons in step with
 * playback. Per-track context menu actions run background info lookups behind a progress dialog,
 * or permission flows that end in SetRingtoneService. onStop undoes the binding and receiver
 * registration made in onStart.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio5602 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Starts with -1 in themeColor and in both pending sound fields. A -1 themeColor makes
     * onCreate read the theme id on first creation. A -1 in pendingSoundType and pendingTrackIndex
     * means no ringtone, notification or alarm request is waiting for a permission result.
     */
    public Radio5602()
    {
        super();
        themeColor = -1;
        pendingSoundType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio5602_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper, passing this activity and the fixed key
        // "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the one startWriteSettingsFlow uses when it opens the system
     * write-settings screen. On return, a stored sound request is resumed only if writing settings
     * is now allowed. If it is still refused, the stored type and index are dropped so a later
     * permission result cannot act on them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings()) {
                // Both pending values must still be set. A rationale dialog that was cancelled in
                // the meantime resets them to -1, and then nothing is resumed.
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    startSoundPermissionFlow(pendingSoundType, pendingTrackIndex);
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Reached for every request code, including 50, so the base activity still sees each
        // result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop do nothing until
     * onServiceConnected has set audioService. Previous and next fall back to moving only the
     * local playlist cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return ;

        int id = view.getId();
        Intent intent = null;
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service receives this activity's playlist before the play intent, so the
                // index sent below refers to this list. With no playlist the index is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int i;
                if (playlist != null)
                {
                    i = playlist.getCurrentIndex();
                } else
                {
                    i = 0;
                }
                intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", i);
                // The same player type value 3 is written to the service field above and sent as
                // an extra, as every play request in this class does.
                intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if (id == R.id.prev)
        {
            // isPlayingThisPlaylist already checks that audioService is non-null, so the
            // dereference below is reached only while bound. When the service holds another list,
            // only the shown list's cursor moves and the rows are redrawn to show the new current
            // item, without starting playback.
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(Radio5602.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if (playlist != null)
            {
                // MANUAL is passed as the advance mode to tell this step apart from an automatic
                // advance at the end of a track.
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null)
                {
                    adapter1.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(Radio5602.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes. getPlaylistMode reads the shown playlist
            // first, then the service, and falls back to SEQUENTIAL, so the first tap with neither
            // available turns shuffle on.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
            // current mode counts as OFF, so a tap picks ONE_TRACK. Each step shows its toast
            // through setRepeatMode.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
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
     * The menu item id carries the track position and the group id carries the action, matching
     * menu.add(group, position, ...) in onCreateItemContextMenu. An id of -1 has no position and
     * goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            default:
                return super.onContextItemSelected(item);

            case 1:
                // Each sound action runs only when its allowed flag is set. From API 23 the app
                // needs a separate grant to write system settings, so when that grant is missing
                // startWriteSettingsFlow asks for it first and onActivityResult resumes the
                // request. Groups 1, 2 and 3 are ringtone, notification and alarm.
                if (ringtoneAllowed)
                {
                    if (Build.VERSION.SDK_INT < 23 || (boolean)Settings.System.canWrite(Radio5602.this))
                    {
                        startSoundPermissionFlow(1, index);
                    } else {
                        startWriteSettingsFlow(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (Build.VERSION.SDK_INT < 23|| (boolean)Settings.System.canWrite(Radio5602.this))
                    {
                        startSoundPermissionFlow(2, index);
                    } else {
                        startWriteSettingsFlow(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (Build.VERSION.SDK_INT < 23 || (boolean)Settings.System.canWrite(Radio5602.this))
                    {
                        startSoundPermissionFlow(3, index);
                    } else {
                        startWriteSettingsFlow(3, index);
                    }
                }
                break;

            case 4:
                // Shares the long-pressed row rather than the playing track. If the built text is
                // empty, it falls back to the listening_to string filled with the app name for the
                // current theme color.
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String string = buildNowPlayingText(audioItem);
                            if (string.length() == 0)
                            {
                                String desc = getString(R.string.listening_to, new Object[] { AppResources.getAppName(Radio5602.this, themeColor)});
                                string = desc;
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);
                        }
                        else
                        {
                            Toast.makeText(Radio5602.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio5602.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // pendingTrack must be set before showDialog(3), because onPrepareDialog for id 3
            // reads it to choose and start the info lookup.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem1 = playlist.getItem(index);
                    if (audioItem1 != null)
                    {
                        audioItem1.type.isLiveStream();
                        pendingTrack = audioItem1;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the row and plays it afterwards, but only for a downloadable item that is
            // not a live stream. The autoplay PendingIntent carries a PLAY request for this index,
            // player type 3, the playlist id, the manager prefix, the title and a nested
            // PendingIntent that reloads the saved playlist file. The cache service uses these to
            // start playback once the file is ready.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem2 = playlist.getItem(index);
                    if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next(). With flag
                        // 0 the system returns an existing PendingIntent for an equal intent and
                        // code and keeps its old extras. A fresh code stops an earlier download's
                        // track index from being reused.
                        int requestId = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem2.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
                        autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", pl.id);
                        }
                        autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio5602_PlaylistManager.actionPrefix());
                        // A null or empty title is left out of the extras rather than sent as an
                        // empty string.
                        if (title != null && ! title.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio5602_PlaylistManager.createLoadIntent(this, "Radio5602_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, autoplayIntent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request, with AUTOPLAY true and the PendingIntent, goes out as
                            // a DOWNLOAD intent that starts the cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem2.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem2.uri);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            // Returns at once, so the shared return at the end of the method is
                            // not reached. A PendingIntent that could not be made only produces a
                            // toast.
                            return true;
                        } else {
                            Toast.makeText(Radio5602.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Same checks as group 11, but the download has no autoplay. The intent fallback sends
            // AUTOPLAY false and no PendingIntent.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem3 = playlist.getItem(index);
                    if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem3.uri);
                        } else {
                            Intent intent1 = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem3.uri);
                            intent1.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                            startService(intent1);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service. There is no intent fallback, so the tap
                // does nothing while the service is unbound.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem4 = playlist.getItem(index);
                    if (audioItem4 != null)
                    {
                        audioCacheService.cancelDownload(audioItem4.uri);
                    }
                }
                break;

            // Deletes the cached copy of the row's URI, either through the bound service or
            // through a DELETE intent that starts the cache service.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem5 = playlist.getItem(index);
                    if (audioItem5 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem5.uri);
                        } else {
                            Intent intent2 = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem5.uri);
                            startService(intent2);
                        }
                    }
                }
                break;

            case 16:
                // Pause applies only when the row is the service's current track in this same
                // playlist. Autoplay is switched off first, so the service does not move on by
                // itself.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent3 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent3);
                }
                break;

            // Both groups play the tapped row through playTrack, which sets the current index and
            // sends a play intent.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 17:
                // Stop uses the same guard as pause: the row must be the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent4 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent4);
                }
                break;

            case 18:
                // Resets saved progress for the row. For the current track of the service's
                // playlist, the player is reset as well and the cache progress set to 0. Any other
                // row only has its progress zeroed, which needs a bound cache service. The list is
                // redrawn so the rows show the reset.
                if (audioService != null && playlist != null)
                {
                    boolean updateAdapter = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                        }
                        updateAdapter = true;
                    } else
                    if (audioCacheService != null)
                    {
                        audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null)
                        {
                            adapter2.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
        }
        // Every matched group ends here with true, even when a guard skipped the action, so the
        // selection is consumed and not passed on to the base class.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio5602_activity_title);

        // The controls stub gets the radio_controls layout. An inflated id of -1 (View.NO_ID)
        // leaves the inflated root with the id from its own layout file.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(-1);
            View inflatedView = viewstub.inflate();
            if (inflatedView == null)
            {
                // 8 is View.GONE.
                viewstub.setVisibility(8);
            }
        }
        // Buttons are looked up only when not cached yet. This activity is their click listener,
        // and onClick dispatches on the view id.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Still -1 from the constructor on first creation, so the theme id is read only once per
        // instance.
        if (themeColor == -1)
        {
            themeColor = AppResources.getThemeId(this);
        }
        boolean refreshed = false;
        // Restores track-info dialog state, the last bad stream address, the status text, the
        // refresh-spinner request and the two playlist flags, using the keys written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pendingTrack means a track-info lookup was under way when the state was
            // saved. refreshed then chooses a maximum age of 0 for the playlist load below.
            if (pendingTrack != null)
            {
                refreshed = true;
            } else
            {
                refreshed = false;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-shows the saved header title before any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation does
        // not queue the same track again. -1 means no track was asked for.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, expandable playlists are loaded through it. The
        // maximum age is 0 while a track-info dialog is showing or a lookup was pending, and the
        // fixed non-zero limit otherwise. Non-expandable playlists are built here from four
        // resource arrays and bound to the adapter at once.
        if (!Radio5602_PlaylistManager.isLoading(Radio5602.this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio5602_track_types, R.array.Radio5602_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long l2;
                if (showingTrackInfo || refreshed)
                {
                    l2 = 0L;
                } else
                {
                    l2 = 0x5265c00L;
                }
                loadPlaylist(l2);
            } else
            {
                // Repeat starts OFF and shuffle comes from getPlaylistMode. The id is the class
                // name, and expandPlaylist uses the same path and id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio5602/radio_playlist_146358_130378_5602";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio5602_track_files, R.array.Radio5602_track_titles, R.array.Radio5602_track_descriptions, R.array.Radio5602_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupRecyclerAdapter();
            }
        } else
        {
            // A load is already in progress. Both flags are recomputed only on a fresh start,
            // since a restored bundle already holds them. The refresh spinner is requested if the
            // manager is expanding.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio5602_track_types, R.array.Radio5602_track_files);
            }
            if (Radio5602_PlaylistManager.isExpanding(Radio5602.this))
            {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // "window" is Context.WINDOW_SERVICE. The current display rotation is kept in rotation.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds two managed dialogs: id 2 shows track info and id 3 is the indeterminate progress
     * dialog shown during a lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            default:
                return super.onCreateDialog(id);

            case 2: // '\002'
            {
                // trackInfoView is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing by OK or by cancel clears showingTrackInfo, so the dialog is not
                        // re-opened after recreation.
                        showingTrackInfo = false;
                    }
                }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }
                ).create();
                return dialog;

            }
            case 3: // '\003'
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling aborts the running lookup and forgets the item. removeDialog
                        // makes the next showDialog(3) build a new dialog, whose onPrepareDialog
                        // then starts a new lookup. If no task is set, the cancel leaves the state
                        // as it is.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share sits in the toolbar with its icon. When
        // sharing is hidden the item is removed from the menu altogether.
        if (shareVisible)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the refresh action is needed. If a spinner was asked for
        // before the menu existed, refreshProgressVisible is true and the spinner is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible)
            {
                showRefreshProgress();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same container that onCreate used.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track-info lookup and drops the pending item and the service
        // reference as the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            default:
                break;

            // Saves the list position and playback state first, then rebuilds the playlist from
            // resources through the manager.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This action always shows the no_current_track toast; it never scrolls the list.
                Toast toast = Toast.makeText(Radio5602.this, R.string.no_current_track,  Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }

            case R.id.share:
            {
                // Prefers the service's now-playing text when it has a current track, ignoring an
                // empty text or the no_track text, and appends the URI for a remote item. Without
                // a service track, the playlist's current item is used. For example, now-playing
                // "Song A" on a remote item gives listening_to("Song A") followed by a space and
                // the item's URI.
                String trackDesc = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        trackDesc += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDesc = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the app name.
                if (trackDesc.length() == 0)
                {
                    String desc = getString(R.string.listening_to, new Object[] { AppResources.getAppName(this, themeColor)});
                    trackDesc = desc;
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackDesc);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
            }

            // The three repeat items pass a null message, so setRepeatMode changes the mode
            // without a toast. With no playlist they stay unhandled and go to the base class.
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false after the change, so the base class also receives the
                // shuffle items and decides the return value.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause stores the first fully visible row and the playback state, which
        // setupRecyclerAdapter reads back when it scrolls.
        savePlaybackState();
        // Cleared here, so retainingInstance is true only from
        // onRetainCustomNonConfigurationInstance until the next pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog1)
    {
        super.onPrepareDialog(id, dialog1);
        // For id 2 the saved fields fill the dialog. Artist, album, year, shoutcast and
        // description each show their heading, line and text only when non-empty, and are GONE
        // otherwise. The title falls back to the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description. A scroll before layout would have no content height to move
                        // through.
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
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // When the stream address equals lastBadHtml, empty stream info is shown at
                    // once with no new fetch. For example, after a failure with code -1 on one
                    // address, opening info for that same address skips the network.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        final AudioItem _item = item;
                        StreamInfoTask.FetchListener listener = new StreamInfoTask.FetchListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                onResult(info, null);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Only error codes -3 and -1 record the URL as bad; every other
                                // code passes null, which clears lastBadHtml in onResult.
                                onResult(StreamInfo.empty(), code == -3 || code == -1 ? url : null);
                            }

                            public void onResult(StreamInfo info, String bogusHtml) {
                                lastBadHtml = bogusHtml;
                                // Compares identity with the shared empty instance. A recorded bad
                                // address with no info waits 2000 ms before the empty info dialog
                                // is shown.
                                if (bogusHtml != null && (info == null || info == StreamInfo.empty())) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(_item, StreamInfo.empty());
                                        }
                                    }, 2000L);
                                    return;
                                }
                                showTrackInfo(_item, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        // The task is stored in trackInfoTask so that cancelling the progress
                        // dialog or onDestroy can cancel it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrack = item;
                final AudioItem _item = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        showTrackInfo(_item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset path: folder "a"
                        // with uri "b.mp3" opens "a/b.mp3".
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending track there is nothing to look up, so the progress dialog is
            // removed right away.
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
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound types 1, 2 and 3 passed by startSoundPermissionFlow. Alarm
     * code 3 is turned into sound type 4, the only alarm value getSoundTypeName accepts. A result
     * of 0 is PERMISSION_GRANTED. The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists react. The status stored by the manager decides the action:
        // EXPANDED expands again from resources, SAVED reloads the file with the non-zero age
        // limit, and other states do nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio5602_PlaylistManager.readStatus(Radio5602.this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(0x5265c00L);
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being carried across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // pendingTrack is parcelled only while a lookup is under way. onCreate reads its presence
        // as the refreshed flag.
        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml)     ;
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored trackInfoScrollY is not written at all.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(Radio5602.this);
        // Binds once. serviceBindRequested blocks a second bind while the first is pending, and
        // onStop resets both flags after unbinding. Flag 1 is Context.BIND_AUTO_CREATE.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, Radio5602.this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }
        // Each receiver is created and registered only when the field is null. onStop unregisters
        // it and nulls the field, so starts and stops stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
            }
        }
        // Does nothing until the service is bound and playing this playlist; onServiceConnected
        // calls it again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Expandable playlists are saved on every stop unless a save is already running.
        if (playlistExpandable && !Radio5602_PlaylistManager.isSaving(Radio5602.this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when the connection has actually come up, then clears both flags so the
        // next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Drops the cached title view and seek bar so they are looked up afresh. refreshPlayerUi
        // rewrites the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }


    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background of -1 means no swatch color; the controls keep their background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's local path for that name. It is static and takes the activity so that
     * CacheSyncTask can call it through its owner.
     */
    private static boolean isCachedFile(Radio5602 radio5602, String name) {
        return radio5602.audioCacheService != null && name != null && name.length() > 0 && new File(radio5602.audioCacheService.getLocalPath(name)).exists();
    }

    private void applyThemeColors(int primaryColor)
    {
        // With -1, the text color comes from the toolbar theme when that attribute resolves. A
        // resource id of 0 keeps the current textColor. Any other value is used as the color
        // directly.
        if (primaryColor == -1)
        {
            int resid = ThemeUtils.getThemeResId(Radio5602.this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio5602.this, resid));
            }
        } else
        {
            textColor = primaryColor;
        }
        // The accent falls back to the text color unless the toolbar theme gives one.
        accentColor = textColor;
        int resid = ThemeUtils.getThemeResId(Radio5602.this, R.attr.toolbar_theme);
        if (resid != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio5602.this, resid), textColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN keeps each icon's shape and alpha but replaces its color with textColor.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Below API 23 no separate grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean flag = false;
        if (Build.VERSION.SDK_INT >= 23)
            flag = Settings.System.canWrite(Radio5602.this);
        else
            flag = true;
        return flag;
    }

    private static String getEventName()
    {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Priority: the shown playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else
            if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Builds the share text. A non-empty title gets artist, album and year in parentheses,
     * separated by commas, for whichever are present, then the URI for a remote item. Title
     * "Morning" with artist "Ann" and album "Live" gives "Morning (Ann, Live)". With no title only
     * the URI is used, and a null item gives empty text. The result is always passed through the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            text = audioItem.title;
            if (text != null && text.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (audioItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else
            {
                text = "";
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private boolean hasTelephony()
    {
        // "phone" is Context.TELEPHONY_SERVICE. A missing manager counts as telephony, and phone
        // type 0 (PHONE_TYPE_NONE) means no voice radio.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private boolean isNewBadHtml(String uriStr)
    {
        // False for a null address and for the address recorded after the last failed stream
        // lookup.
        return uriStr != null && !uriStr.equals(lastBadHtml);
    }

    /**
     * Checks only that the service holds the same playlist as the screen, not whether anything is
     * playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playing = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            playing = true;
        }
        return playing;
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum age. The outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.action.LOAD", null, this, Radio5602_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio5602_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets the playlist's current index and reads the item from the adapter. Nothing is sent when
     * the adapter has no item there or the service is unbound.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling trackTitleView lets refreshPlayerUi rewrite the title for the new track.
            trackTitleView = null;
            // If the connection is not up yet, the activity binds with the same intent and
            // returns. onServiceConnected then refreshes the UI.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void expandPlaylist()
    {
        // Places a freshly built playlist with this screen's path and id in the manager's static
        // slot before starting the service. The resource array ids, the file name and
        // SAVE_AFTER_EXPANDING true go in the intent. The spinner stays until PLAYLIST_EXPANDED or
        // ERROR_EXPANDING hides it.
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio5602_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio5602/radio_playlist_146358_130378_5602";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio5602_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5602_track_files);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5602_track_titles);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5602_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5602_track_types);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio5602_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private SharedPreferences getAppPreferences()
    {
        // Shared file that holds the REPEAT_MODE and PLAYLIST_MODE choices written by
        // setRepeatMode and setShuffleMode.
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", 0);
    }

    /**
     * Removes the spinner from the refresh item, if one exists, and clears the pending request.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshProgressVisible = false;
    }

    private void refreshPlayerUi()
    {
        // Acts only while the service plays this playlist. The title is set only when no title
        // view is cached, a position of -1 shows "0:00", and the progress runnable is scheduled
        // one second ahead while playing.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, so row 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            // 0 is MODE_PRIVATE for this activity's own preferences. setupRecyclerAdapter reads
            // listIndex from the same file.
            SharedPreferences prefs = getPreferences(0x0);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes on stopping.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.action.SAVE", null, this, Radio5602_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio5602_playlist.json");
        // The manager saves whatever sits in its static slot, so the playlist is placed there
        // before the SAVE intent starts it.
        Radio5602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setItemAsSound(int position, int soundType)
    {
        // Needs external storage in the "mounted" state, a valid index and an item that is not a
        // live stream. Ringtones (type 1) are also refused on devices without telephony. Otherwise
        // the item, its folder and the type go to SetRingtoneService, which reports back through
        // RINGTONE_SET or ERROR.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String currentTimeStr)
    {
        // The time view is looked up lazily and cached.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeStr);
        }
    }

    private String getSoundTypeName(int soundType)
    {
        // Accepts only 1, 2 and 4 and throws for anything else, so callers must turn alarm group 3
        // into 4 before calling.
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is kept even when no view exists yet, so onSaveInstanceState can restore the
        // title later.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved listIndex.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(Radio5602.this, this, this, playlist, R.layout.audio_list_row_radio5602);
            recyclerView.setAdapter(playlistAdapter);
        } else
        {
            PlaylistAdapter playlistAdapter1 = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter1 != null)
            {
                playlistAdapter1.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs only while bound. A requested track plays when the service is stopped, or
        // paused on another playlist, since && binds tighter than ||. The request is cleared
        // either way. Unbound, onServiceConnected performs the same autoplay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track and state.
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list differs from the shown one but is the same playlist, the
                // service's current track is carried into the new list. The service list's index
                // is kept if it still points at the service's item; otherwise the new list is
                // searched by item, then by URI. An invalid result leaves the new list's index
                // unchanged.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // A service list that belongs to another playlist is left in place; the
                        // service keeps its own list.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioitem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // already held a list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument: -1
        // for positive and -2 for negative.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void showRefreshProgress()
    {
        boolean flag;
        // Without a menu item yet, the request is recorded as true so onCreateOptionsMenu can
        // apply the spinner later. With the item, the spinner layout is set at once and the flag
        // stays false.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            flag = false;
        } else {
            flag = true;
        }
        refreshProgressVisible = flag;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // A single Toast is reused and only its text updated, so repeated messages reuse it.
            // Duration 0 is LENGTH_SHORT.
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Ends the track info lookup: no task runs and no track waits for its info. */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** Newly filled track info fields show from the top of the dialog. */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built afresh on its next show. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Shows a file's tags in the track info dialog: the item's title and description with the
     * artist, album and year read (empty without tags).
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The lookup state is cleared on the calling thread, while the dialog changes are posted
        // to the handler so they run on the thread that created it.
        clearTrackInfoState();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens. Files never
                    // carry shoutcast text, so that section stays hidden.
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoArtist = info != null ? info.artist : "";
                    trackInfoAlbum = info != null ? info.album : "";
                    trackInfoYear = info != null ? info.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    updateTrackInfoDisplay();
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Stream variant of the dialog: artist, album and year stay empty, and shoutcast text is
     * filled only when real stream info arrived.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title reported by the stream is added under the station title
                        // after a blank line: "Station" with song "Tune" becomes "Station", an
                        // empty line, then "Tune".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
                        // Five lines: online when status is non-zero and offline otherwise,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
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
    }

    /**
     * Stores the request, then checks storage write permission. If it is missing, a rationale
     * dialog is shown when the platform asks for one; OK there requests the permission with the
     * sound type as request code, and anything else clears the request. Without a rationale the
     * permission is requested directly. In both cases onRequestPermissionsResult completes the
     * request.
     */
    private void startSoundPermissionFlow(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio5602.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio5602.this.pendingSoundType);
                                return;
                            case -2:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, soundType);
            return;
        }
        // Permission already held: act at once, with alarm group 3 mapped to sound type 4, then
        // clear the request.
        switch (pendingSoundType) {
            case 1:
                setItemAsSound(pendingTrackIndex, 1);
                break;
            case 2:
                setItemAsSound(pendingTrackIndex, 2);
                break;
            case 3:
                setItemAsSound(pendingTrackIndex, 4);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the request while the rationale is showing. OK opens the system write-settings screen
     * for this package with request code 50, and the request then waits for onActivityResult.
     */
    private void startWriteSettingsFlow(int soundType, int trackIndex)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // default is placed before case -2 and falls into it, so every button other
                    // than OK clears the request.
                    default:
                    case -2:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        boolean showPlay;
        // showPlay is true only while playing this playlist. Despite its name, it hides play (8 is
        // View.GONE) and shows pause (0 is View.VISIBLE); otherwise the reverse, so exactly one of
        // the two is visible.
        if (isPlaying && isPlayingThisPlaylist())
        {
            showPlay = true;
        } else
        {
            showPlay = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPlay)
            {
                playButton.setVisibility(8);
            } else
            {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPlay)
            {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);

            }
        }
    }

    /**
     * Applies the mode to the service and to the shown playlist, stores its enum name under
     * REPEAT_MODE and shows the toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Writes the mode to the shown playlist and to the service's playlist, which may be the same
     * object, then stores its enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; every other position goes to playTrack.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid index. Each uses the action as group id and the
        // position as item id, which onContextItemSelected reads back. The ringtone entry also
        // needs telephony.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's broadcasts: a loaded or expanded playlist replaces the shown one, a
     * failed load triggers an expand, and errors only hide the spinner for an expand failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // reattachService is worked out before the playlist is replaced, so it reflects
                // whether the service had no list or held the old shown list.
                boolean reattachService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tcp = Radio5602_PlaylistManager.getCurrentPlaylist();
                if (tcp != null)
                {
                    playlist = tcp;
                    // Repeat is kept from the list shown before the load, and shuffle comes
                    // from getPlaylistMode. The loaded list is then saved back.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    setupRecyclerAdapter();
                    // After loading, the list is written back through savePlaylist with the modes
                    // it now carries.
                    savePlaylist();

                    if (reattachService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();
                    // If the service is paused on this playlist, the time label starts blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that produced nothing falls back to building the playlist from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean reattachService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tcp = Radio5602_PlaylistManager.getCurrentPlaylist();
                if (tcp != null)
                {
                    playlist = tcp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    // No savePlaylist here: expandPlaylist already asked the manager to save after
                    // expanding.
                    setupRecyclerAdapter();

                    if (reattachService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                // The spinner is hidden even if the manager held no playlist.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app146358.Radio5602.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stringExtra = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");

                if (stringExtra != null)
                {
                    // Enum.valueOf throws for a name that is not a PlaylistStatus. Only
                    // ERROR_EXPANDING changes the UI, by removing the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stringExtra);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles AudioService broadcasts. Everything is ignored unless the service is bound and holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            } else
            {
                if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws for null or
                    // any other value.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        // Paused shows the play button and starts the blinking time label. Playing
                        // and Preparing stop the blink and leave the label visible.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            // refreshPlayerUi restarts the once-a-second progress updates for the
                            // playing track.
                            refreshPlayerUi();
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // Stopped resets the seek bar and time to zero and shows play. It
                            // blanks the title unless the title is already the no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so their state follows the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar moves only when it is cached; the time label is updated either
                    // way.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. While stopped, a new text is
                    // replaced by an empty title unless the current title is no_track: with title
                    // "Song" and state Stopped, the update blanks the title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
                    // Errors only replace the title with the message, and only when the message is
                    // present.
                    String errorStr = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
                    if (errorStr != null) {
                        setTrackTitle(errorStr);
                    }
                }
            }
        }
    }

    /**
     * Runs in the background and reconciles each playlist row's cache record with the files on
     * disk and with the player's state. owner must be set before the task runs, because every read
     * goes through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio5602 owner;

        @Override
        protected final Object doInBackground(Object[] obj)
        {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null)
            {
                // A downloaded record is kept only on Wi-Fi with its file present. Otherwise it is
                // marked not downloaded, and a DOWNLOADED state with no flag becomes downloaded or
                // NONE by the same test.
                boolean unmetered = NetworkState.isWifiConnected();
                boolean online = NetworkState.isAvailable();
                if (owner.audioService != null)
                {
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Only a row of the service's own playlist can be current; otherwise the row
                    // is compared with the empty item.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioitem = owner.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String url = audioitem.uri;
                            boolean isCurrent = audioitem.matches(currentItem);
                            if (owner.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheitem = owner.audioCacheService.getCacheItem(url);
                                if (cacheitem.downloaded)
                                {
                                    if (!(unmetered && isCachedFile(owner, cacheitem.fileName)))
                                    {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (unmetered && isCachedFile(owner, cacheitem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else
                                    {
                                        owner.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheitem.state;
                                // When online, queued downloads start for downloadable, non-live
                                // rows. A PLAYING or STREAMING record on a row that is not current
                                // becomes STOPPED.
                                if (online && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.startDownload(audioitem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    owner.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING or PLAYING while playing, or PAUSED
                            // while paused. When neither applies, the row is skipped.
                            if (samePlaylist && isCurrent)
                            {
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.updateStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Unbound player: only the download flags are reconciled, with the same Wi-Fi
                    // and file test.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioitem = owner.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String url = audioitem.uri;
                            if (owner.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheitem = owner.audioCacheService.getCacheItem(url);
                                if (cacheitem.downloaded)
                                {
                                    if (unmetered && isCachedFile(owner, cacheitem.fileName))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(url, false);
                                } else
                                {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (unmetered && isCachedFile(owner, cacheitem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    } else
                                    {
                                        owner.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Reports whether any record changed, so onPostExecute knows whether to redraw the
            // list.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean boolean1 = (Boolean)obj;
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && boolean1 && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static, so one helper is shared by every instance.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. Most service actions
     * are skipped while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, download and delete requests fall back to intents
     * that start AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved across recreation and reset to 0 for each
     * new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled across recreation, and the progress
     * dialog's cancel or a failed asset open clears it.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last stream lookup that failed with code -1 or -3, or null. It is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
     * applies it later.
     */
    private boolean refreshProgressVisible;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoadTask cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int themeColor;
    /**
     * Group code 1, 2 or 3 of a sound request waiting for a permission or settings result, or -1.
     */
    private int pendingSoundType;
    /**
     * Row position of that request, or -1.
     */
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast = null;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context menu entries and their handling; only sharing starts
     * enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted dialog work runs on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track requested through the AutoPlayTrack extra, or -1 when none is waiting.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service through its serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service holds a non-empty list for the same playlist, the screen adopts that
            // object so both share its cursor and modes. An empty or missing service list gets the
            // screen's playlist instead, and a non-empty list for another playlist is left as it
            // is.
            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 != null && playlist1.size() != 0) {
                    if (playlist.isSamePlaylist(playlist1)) {
                        playlist = playlist1;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist1);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track wins over the generic pending autoplay, which plays row 0.
                // Both requests are cleared once served.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected before this screen's own cache file is merged into
            // it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio5602_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the helper reference along with the connection.
            cacheHelper = null;
        }
    };

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Alternates 0 (View.VISIBLE) and 4 (View.INVISIBLE). INVISIBLE keeps the label's
                // space, so the controls do not shift while it blinks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(0);
                } else {
                    currentTimeView.setVisibility(4);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the elapsed time once, and the seek bar when it is cached, then reposts itself after
     * 1000 ms only while the service is playing, so updates stop on pause or stop. A position of
     * -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio5602.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio5602.this.progressUpdater, 1000L);
                }
            }
        }
    };
}
