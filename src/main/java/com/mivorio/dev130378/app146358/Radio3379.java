/*
 * Shows a playlist of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService by sending it action intents. The
 * playlist is either built directly from resource arrays or obtained from
 * Radio3379_PlaylistManager, which loads or expands it and answers with local broadcasts; these
 * replace the playlist field and push it to the service. onStart binds the service and registers
 * three receivers, and onStop saves the playlist, unbinds and unregisters them. Context-menu
 * actions set system sounds after a write-settings then storage permission chain, share a track,
 * fetch track info through dialogs 3 then 2, or work with AudioCacheService downloads.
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
 * Listens to its own control buttons and to the playlist adapter's item clicks and context-menu
 * requests. In every handler, the playlist field, the bound audioService and the
 * pending-permission fields are the state that ties the steps together.
 */
public class Radio3379 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean defaultFlag = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the "material" parent can be
   * reached.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Last text passed to setTrackTitle. It is saved in the instance state so the title survives
   * recreation, and it is compared with the no_track string when the service stops.
   */
  private String statusText;
  private int toolbarColor;

  /**
   * Arrives asynchronously once bindService connects and is cleared in onDestroy, so every use is
   * null-checked. A disconnect only clears serviceBound; the reference itself stays set.
   */
  private AudioService audioService;
  private boolean cacheBound;
  /**
   * Set when cacheConnection connects. While it is null, the download and delete actions fall back
   * to starting AudioCacheService with an intent, while cancel-download and the cache-sync task do
   * nothing.
   */
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcast;
  /**
   * Cancelled and dropped in onStop so it does not keep working after the activity leaves the
   * screen.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated once in onCreateDialog(2) and refilled in onPrepareDialog each time the track-info
   * dialog is shown; onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  /**
   * Fields from trackTitle through trackDescription hold the content of the track-info dialog.
   * They are filled by the info callbacks, written to and read back from the instance state, and
   * shown section by section in onPrepareDialog.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * Item whose info is being looked up for the progress dialog; non-null means a lookup is
   * pending. It is saved as "GettingTrackInfo", and a restored value makes onCreate accept a saved
   * playlist of any age.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * URI of the last stream whose info lookup came back empty or with error code -3 or -1.
   * isHtmlChanged then skips a new lookup for that same URI. It is volatile so a write made on one
   * thread is seen by another.
   */
  volatile String lastBadHtml;
  /**
   * playlistExpandable selects the manager-based load/expand path over building the list directly.
   * autoPlayFirst asks for track 0 once the service is ready. retainInstance is set true when a
   * non-configuration instance is retained and false again in onPause.
   */
  private boolean playlistExpandable, autoPlayFirst, retainInstance;

  // Playlist UI
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * progressWhenReady remembers that the refresh spinner was requested before the refresh menu
   * item existed; onCreateOptionsMenu starts it later. needRefreshAction decides whether the
   * refresh item stays in the menu at all.
   */
  private boolean progressWhenReady, needRefreshAction;
  private MenuItem refreshItem;

  boolean showingTrackInfo;
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private PlaylistLoadTask pendingCallback;

  private SeekBar seekBar;
  private TextView timeCurrentView, trackTitleView;
  private ImageButton playButton, pauseButton, stopButton;

  /**
   * -1 means not yet resolved; onCreate fills it from AppResources, and it is passed back when
   * building the share fallback text with the app name.
   */
  int themeIndex = -1;
  /**
   * Carry the chosen sound type (1 ringtone, 2 notification, 3 alarm) and the track index across
   * the permission dialogs, the system settings screen and the permission callback. -1 in either
   * field means nothing is pending.
   */
  private int pendingRequestCode = -1, pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Placeholder colors until applyToolbarColors derives the control and accent colors from the
   * toolbar theme or the swatch.
   */
  private int controlColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;
  /**
   * serviceStarting stops onStart and playTrack from issuing a second bindService while one is
   * still pending. controlsVisible is the blink phase of the time view.
   */
  private boolean serviceBound = false, serviceStarting = false, ringtoneAllowed = false,
      notificationAllowed = false, alarmAllowed = false, shareAllowed = true, shareVisible = true,
      controlsVisible = false;

  /**
   * Created during construction, on the thread that builds the activity, and used to post
   * info-task results back to it before dialogs are touched.
   */
  private final Handler uiHandler = new Handler();

  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start. It
   * is consumed once, either on service connect or in refreshPlaylistView, and reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * When the service connects, this adopts the service's playlist or hands it ours, then runs any
   * pending auto-play. Player type 3 and autoplay false are set each time the playlist is handed
   * over.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder exposes the service through serviceReference, whose get() result can be null,
      // hence the null checks below.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;

      updateNowPlaying();
      // A service already paused on this same playlist resumes the blinking time display that the
      // Paused broadcast would otherwise have started.
      if ((audioService != null) && isPlaylistPlaying()
          && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        if (blinkTimer != null) blinkTimer.start();
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist audioServicePlaylist = audioService.getPlaylist();

        // If the service has no playlist or an empty one, it takes ours. Autoplay is turned off so
        // that the handover alone does not start playback.
        if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
          // Refresh with the audio service's playlist
          playlist = audioServicePlaylist;

          audioService.playerType = 3;

          // Don't start playing yet
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

          if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
        }

        // An explicit track index wins over autoPlayFirst, and both are cleared so a later
        // reconnect does not play again. For example, a launch with AutoPlayTrack=2 plays track 2
        // and leaves autoPlayTrack at -1.
        if (autoPlayTrack >= 0) {
          Radio3379.this.playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          Radio3379.this.playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * On connect, the cache service selects "audio_cache.dat" first and then merges
   * "Radio3379_cache.dat"; the select call comes before the merge.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeCache("Radio3379_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Dropping the pending callback with the binding keeps it from being used against a service
      // that is gone.
      cacheBound = false;
      pendingCallback = null;
    }
  };

  // Timer to control blinking when paused (timeCurrentView)
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(controlsVisible ? View.VISIBLE : View.INVISIBLE);
        controlsVisible = !controlsVisible;
      }
    }
  });

  /**
   * Copies the service position into the seek bar and time text. It reposts itself every 1000 ms
   * only while the service reports playing, so a pause or stop ends the loop without explicit
   * removal. A position of -1 means none is known and is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) return;

      if (seekBar != null) {
        int position = audioService.getPosition();

        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        int position = audioService.getPosition();

        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds the "listening to" text for sharing. Artist, album and year are appended in brackets in
   * that order, skipping empty ones, and remote items get their URI appended. Example: title
   * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", plus " " and the URI if
   * remote. An untitled item uses only its URI; a null item formats an empty label.
   */
  private String getTrackLabel(AudioItem item) {
    String trackLabel = "";

    if (item == null) return getString(R.string.listening_to, trackLabel);
    if ((item.title == null) || (item.title.length() <= 0)) {
      if ((item.uri != null) && (item.uri.length() > 0)) {
        trackLabel = item.uri;
      }
    } else {
      String title = item.title;
      String artist = item.artist;
      String album = item.album;
      String year = item.year;
      boolean artistExists = (artist != null) && (artist.length() > 0);
      boolean albumExists = (album != null) && (album.length() > 0);
      boolean yearExists = (year != null) && (year.length() > 0);

      if (artistExists || albumExists || yearExists) {
        title = title + " (";

        if (artistExists) {
          title = title + artist;
          if (albumExists) title = title + ", " + album;
          if (yearExists) title = title + ", " + year;
        } else {
          // Without an artist, the bracket starts with the album, or with the year alone when
          // there is no album.
          if (albumExists) {
            title = title + album;
            if (yearExists) title = title + ", " + year;
          } else if (yearExists) {
            title = title + year;
          }
        }

        title = title + ")";
      }

      if (item.isRemote()) {
        if (title.length() > 0) title = title + " ";
        title = title + item.uri;
      }

      trackLabel = title;
    }
    return getString(R.string.listening_to, trackLabel);
  }

  // Called when the user selects an item in the context menu
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int trackIndex = menuItem.getItemId();
    // Id -1 is not a track entry from this activity, so the base class handles it.
    if (trackIndex == -1) return super.onContextItemSelected(menuItem);
    int groupId = menuItem.getGroupId();
    if (((groupId == 1) && !ringtoneAllowed)
        || ((groupId == 2) && !notificationAllowed)
        || ((groupId == 3) && !alarmAllowed)
        || ((groupId == 4) && !shareAllowed))
      return true;

    Intent intent = null;

    switch (groupId) {
        case 1:
            // Setting a system sound needs two permissions, checked in order: first
            // WRITE_SETTINGS, which opens the system settings screen if missing and returns
            // through onActivityResult code 50, then storage, checked inside
            // setRingtoneWithPermission.
            if (canWriteSettings()) {
                setRingtoneWithPermission(1, trackIndex);
                return true;
            }
            requestWriteSettingsPermission(1, trackIndex);
            return true;
        case 2:
            if (canWriteSettings()) {
                setRingtoneWithPermission(2, trackIndex);
                return true;
            }
            requestWriteSettingsPermission(2, trackIndex);
            return true;
        case 3:
            if (canWriteSettings()) {
                setRingtoneWithPermission(3, trackIndex);
                return true;
            }
            requestWriteSettingsPermission(3, trackIndex);
            return true;
        case 4:
            // Shares the item's label as plain text, falling back to the app name when the label
            // is empty. A missing item or playlist gives a long toast instead.
            int toastText = -1;
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null) {
                    String shareMessage = getTrackLabel(item);
                    if (shareMessage.length() == 0) {
                        shareMessage = getString(R.string.listening_to, AppResources.getAppName(this, themeIndex));
                    }
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareMessage);
                } else {
                    toastText = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, toastText, 1).show();
                }
            } else {
                toastText = R.string.error_no_playlist;
                Toast.makeText(this, toastText, 1).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        case 6:
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);

                if (item != null) {
                    item.type.isLiveStream();
                    // Showing dialog 3 triggers onPrepareDialog(3), which starts the lookup for
                    // the item stored here.
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        // Downloads the track and plays it afterwards. The play intent is wrapped in a
        // PendingIntent and handed to the cache service as the autoplay action. It carries the
        // track index, player type 3, playlist id, manager key prefix, optional title, and a
        // PendingIntent for the manager's load of the saved JSON file. Live streams and
        // non-downloadable items are ignored.
        case 11: // Download and play
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String trackTitle = item.title;
                    Intent playIntent =
                        new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
                        trackIndex);
                    playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID",
                            playlist.id);
                    }
                    playIntent.putExtra(
                        "com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio3379_PlaylistManager.getKeyPrefix());
                    if ((trackTitle != null) && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE",
                            trackTitle);
                    }
                    Intent loadIntent =
                        Radio3379_PlaylistManager.createLoadIntent(this,
                            "Radio3379_playlist.json");
                    playIntent.putExtra(
                        "com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent actionPi =
                        PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (actionPi == null) {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // With a bound cache service the download is requested directly; otherwise
                    // AudioCacheService is started with a DOWNLOAD intent carrying the URI,
                    // AUTOPLAY true and the autoplay PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true, actionPi);
                    } else {
                        Intent cacheIntent =
                            new Intent(
                                "com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(
                            "com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY",
                            true);
                        cacheIntent.putExtra(
                            "com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", actionPi);
                        startService(cacheIntent);
                    }
                    // Breaking instead of returning reaches the analytics getters after the
                    // switch; the other cache cases return directly.
                    break;
                }
            }
            return true;
        // Same download request as case 11, but with AUTOPLAY false and no play intent.
        case 12: // Download without auto-play
            if ((playlist != null)) {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(item.uri);
                    } else {
                        Intent cacheIntent =
                            new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI",
                            item.uri);
                        cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY",
                            false);
                        startService(cacheIntent);
                    }
                }
            }
            return true;
        case 13: // Cancel download
            // Cancelling needs a bound cache service; there is no intent fallback here.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            return true;
        case 14: // Play
        // Play and stream both go through playTrack, then fall out of the switch to the analytics
        // getters.
        case 15: // Stream
            playTrack(trackIndex);
            break;
        case 16: // Pause
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; any other row is ignored.
            if ((audioService != null) && (playlist != null)) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (isPlaylistPlaying && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent1 =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
            }
            return true;
        case 17: // Stop
            if ((audioService != null) && (playlist != null)) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (isPlaylistPlaying && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent1 =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                }
            }
            return true;
        case 18: // Reset progress
            // If the chosen track is current in the service, the player is reset and its cached
            // progress set to 0. Otherwise only the cached progress is zeroed, which needs a bound
            // cache service. The list is redrawn only when something was reset.
            if ((audioService != null) && (playlist != null)) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean progressReset = false;

                if (isPlaylistPlaying && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();

                    if (audioCacheService != null)
                        audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                    progressReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                    progressReset = true;
                }
                if (progressReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case 19: // Delete
            if ((playlist != null)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Deletion goes to the bound cache service if there is one; otherwise
                    // AudioCacheService is started with a DELETE intent for the URI.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                    } else {
                        Intent cacheIntent =
                            new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI",
                            item.uri);
                        startService(cacheIntent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(menuItem);
    }

    getAnalyticsEventName();
    getActivityTitleForAnalytics();

    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returned from system settings permission activity?
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // Requests the external storage permission if needed, then sets the system sound
  private void setRingtoneWithPermission(int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Do we have write permission?
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                         "android.permission.WRITE_EXTERNAL_STORAGE")
        != 0) {
      // Permission is not granted

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // explain the permission
        showPermissionRationale(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            // The same listener serves both dialog buttons; any
                                            // button other than OK clears the pending request.
                                            default:
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingRequestCode = -1;
                                                pendingTrackIndex = -1;
                                                break;
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Radio3379.this,
                                                                                  new String[] {
                                                                                      "android.permission.WRITE_EXTERNAL_STORAGE"
                                                                                  },
                                                                                  pendingRequestCode);
                                                break;
                                        }
                                    }
                                },
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                });
      } else {
        ActivityCompat.requestPermissions(this,
                                          new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                          requestCode);
      }
    } else {
      // Permission is already granted, set the ringtone
      int ringtoneType;
      switch (requestCode) {
          case 1:
            ringtoneType = RingtoneManager.TYPE_RINGTONE;
            setSystemSound(trackIndex, ringtoneType);
            break;
          case 2:
            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
            setSystemSound(trackIndex, ringtoneType);
            break;
          case 3:
            ringtoneType = RingtoneManager.TYPE_ALARM;
            setSystemSound(trackIndex, ringtoneType);
            break;
          default:
            break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  // Asks the playlist manager service to load the saved playlist if it isn't older than maxAge
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.action.LOAD",
                               null,
                               this,
                               Radio3379_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                    "Radio3379_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAge);
    startService(intent);
  }

  // Sets up or refreshes the list adapter and handles a pending auto-play
  private void refreshPlaylistView() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                    this,
                                                    this,
                                                    playlist,
                                                    R.layout.audio_list_row_radio3379);

      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) adapter.setPlaylist(playlist);
    }

    SharedPreferences preferences = getPreferences(0);

    if (preferences != null) {
      int lastItem = preferences.getInt("listIndex", 0);

      if (layoutManager != null) layoutManager.scrollToPosition(lastItem);
    }

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || ((audioService.isPaused()) && !isPlaylistPlaying))
          playTrack(autoPlayTrack);
        // The explicit index is cleared even if playback was skipped; autoPlayFirst is cleared
        // below only when one of the two auto-play branches ran.
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || ((audioService.isPaused()) && !isPlaylistPlaying))
          playTrack(0);
      } else {
        // Not set to auto-play
        return;
      }

      autoPlayFirst = false;
    }
  }

  /**
   * True when the URI is non-null and differs from the last one whose stream lookup failed, so
   * only that one failing URI is skipped.
   */
  private boolean isHtmlChanged(String html) {
    return (html != null) && !html.equals(lastBadHtml);
  }

  /**
   * From API 23 on, WRITE_SETTINGS is granted through the system settings screen and checked with
   * Settings.System.canWrite. On earlier versions it is treated as granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  // Show a dialog asking the user to allow or refuse the write settings permission
  private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showPermissionRationale(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        default:
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                                            startActivityForResult(intent, 50);
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
  }

  /**
   * The same click handler is attached to OK and Cancel and tells them apart by the button id. The
   * cancel handler covers back presses and touches outside, which press neither button.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okHandler)
        .setNegativeButton(android.R.string.cancel, okHandler)
        .setOnCancelListener(cancelHandler)
        .create().show();
  }

  /**
   * Reuses one Toast instance, replacing its text on each call. Null or empty text is ignored.
   */
  private void showToast(String text) {
    if ((text == null) || (text.length() <= 0)) return;
    if (toast == null) toast = Toast.makeText(this, "", 0);
    if (toast != null) {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * Applies the mode to both the local playlist and the service's playlist, which may be separate
   * objects. The mode is persisted under "PLAYLIST_MODE" as the enum name; commit writes
   * synchronously. The message toast is optional.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) playlist.shuffleMode = shuffleMode;

    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) showToast(message);
  }

  /**
   * Updates the service through its setter and the local playlist directly, then persists the enum
   * name under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);
    if (playlist != null) playlist.repeatMode = repeatMode;

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) showToast(message);
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only while the service is playing this activity's playlist; in every
    // other case the play button shows. Buttons are looked up lazily.
    boolean update = playing && isPlaylistPlaying();

    if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
    if (this.playButton != null) {
      if (update) this.playButton.setVisibility(View.GONE);
      else this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (this.pauseButton != null) {
      if (update) this.pauseButton.setVisibility(View.VISIBLE);
      else this.pauseButton.setVisibility(View.GONE);
    }
  }

  private void applyToolbarColors(int textColor) {
    // -1 means no swatch text color is known, so the control color is taken from the toolbar theme
    // if it resolves. The accent color starts equal to the control color and is replaced from the
    // same theme when available. Both colors then tint play, pause, stop and the two text views.
    if (textColor == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        this.controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      this.controlColor = textColor;
    }

    this.accentColor = this.controlColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                                                   this.controlColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);

    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) titleView.setTextColor(this.controlColor);

    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) timeView.setTextColor(this.controlColor);

    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and that a ringtone is set only on a device with telephony. Each
   * failure shows a long toast and stops. On success, SetRingtoneService gets the item, the
   * playlist folder and the type, and replies by broadcast.
   */
  private void setSystemSound(int trackIndex, int type) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = (!playlist.isValidIndex(trackIndex)) ? null : playlist.getItem(trackIndex);
        if (item != null) {
          if (item.type.isLiveStream()) {
            String errorMessage = getString(R.string.unable_to_set_live_stream,
                                            getSoundTypeName(type));
            Toast.makeText(this, errorMessage, android.widget.Toast.LENGTH_LONG).show();
            return;
          } else if (!hasTelephony()) {
            if (type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                             R.string.unable_to_set_ringtone_on_wifi,
                             android.widget.Toast.LENGTH_LONG).show();
              return;
            }
          }

          Intent intent = new Intent(this, SetRingtoneService.class);

          intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER",
                          playlist.folder);
          intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);

          startService(intent);
        } else {
          Toast.makeText(this,
                         R.string.error_could_not_get_selected_item,
                         android.widget.Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
                       R.string.error_no_playlist,
                       android.widget.Toast.LENGTH_LONG).show();
      }
    } else {
      String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                                      getSoundTypeName(type));
      Toast.makeText(this, errorMessage, android.widget.Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the time view up lazily and does nothing if the layout has none.
   */
  private void setCurrentTime(String time) {
    if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText(time);
  }

  /**
   * Records the text in statusText before showing it, so the instance state and the Stopped
   * handling see the same value.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  /**
   * Marks the track as current in the local playlist before handing the playlist to the service,
   * so the service sees the new index. Nothing happens if the adapter has no item at that index or
   * the service is not connected yet. The title view reference is cleared so updateNowPlaying
   * fetches a fresh title. If the binding was lost, the play intent is also used to bind again,
   * and onServiceConnected refreshes the display.
   */
  private void playTrack(int trackIndex) {
    if (this.playlist != null) this.playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

    if ((item != null) && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Radio3379.this.trackTitleView = null;
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());

      playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      if (!this.serviceBound) {
        this.serviceStarting = true;
        bindService(playIntent, this.audioConnection, 1);
      } else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Reuses the parameter to hold the string resource id. Any type other than ringtone,
   * notification or alarm throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            type = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            type = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            type = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(type);
  }

  /**
   * Yields "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  // Asks the playlist manager service to expand the playlist and save it
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.action.EXPAND",
                               null,
                               getApplicationContext(),
                               Radio3379_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    builder.path = "Radio3379/radio_playlist_146358_130378_3379";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();

    Playlist savedPlaylist = builder.build();

    Radio3379_PlaylistManager.setCurrentPlaylist(savedPlaylist);
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio3379_track_files);
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio3379_track_titles);
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio3379_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio3379_track_types);

    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
                    "Radio3379_playlist.json");

    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Priority is the local playlist's mode, then the service's, then SEQUENTIAL when neither
   * exists.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode playOrder = null;

    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.shuffleMode;
      } else if (audioService != null) {
        playOrder = audioService.getShuffleMode();
      } else {
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return playOrder;
  }

  /**
   * Stores the first fully visible row, with -1 (no such row) saved as 0, plus the player state
   * name and current index when a playlist exists. refreshPlaylistView reads "listIndex" back.
   */
  void saveListPosition() {
    if (layoutManager == null) return;
    int currentPos = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (currentPos == -1) currentPos = 0;
    SharedPreferences preferences = getPreferences(0);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", currentPos);
        if (playlist != null) {
          editor.putString("playerState", playlist.playerState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * True when the service holds the same playlist as this activity, whether or not audio is
   * actually playing. Broadcasts, buttons and auto-play decisions depend on it.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * A named preferences file for the shuffle and repeat modes, unlike getPreferences(0), which
   * holds the list position for this activity only.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", 0);
  }

  /**
   * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager is counted as telephony being
   * present.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");

    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * If the menu has not been created yet, progressWhenReady makes onCreateOptionsMenu start the
   * spinner later.
   */
  void startRefreshSpinner() {
    if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    progressWhenReady = (refreshItem == null);
  }

  private void stopRefreshSpinner() {
    if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
    progressWhenReady = false;
  }

  /**
   * Runs only while the service holds this playlist. The title is fetched only when the title view
   * reference was cleared, as playTrack and onStop do. The progress loop is scheduled only while
   * playing; the buttons always follow the playing state.
   */
  private void updateNowPlaying() {
    if ((audioService != null) && isPlaylistPlaying()) {
      if (audioService.hasCurrentTrack()) {
        if (this.trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();

        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        } else {
          setCurrentTime("0:00");
        }

        if ((audioService.isPlaying()) && (timeCurrentView != null))
          timeCurrentView.postDelayed(progressUpdater, 1000L);
      } else {
        setCurrentTime("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  // Calls the service to save the playlist
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.action.SAVE", null, this,
        Radio3379_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
        "Radio3379_playlist.json");
    Radio3379_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Matches the new playlist's current track and state with the playlist of the audio service
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist audioServicePlaylist = audioService.getPlaylist();

      if (audioServicePlaylist != null) {
        Playlist.prepare();
        if (!audioServicePlaylist.matches(playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) return;

          int playlistIndex = audioServicePlaylist.getCurrentIndex();
          if ((playlistIndex == -1)
              || !AudioItem.areSame(audioServicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null) {
              playlistIndex = newPlaylist.indexOf(trackItem);
              if (playlistIndex == -1) {
                playlistIndex = newPlaylist.indexOfUri(trackItem.uri);
              }
            } else {
              playlistIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(playlistIndex)) {
            newPlaylist.setCurrentIndex(playlistIndex);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * True only with a bound cache service and a non-empty path that exists on disk.
   */
  private boolean isCacheFilePresent(String fileName) {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
        && new File(fileName).exists();
  }

  @Override
  public final void onItemClick(int trackIndex) {
    // Negative indices come from rows without a track and are ignored.
    if (trackIndex < 0) return;

    playTrack(trackIndex);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    if ((this.playlist == null) || !this.playlist.isValidIndex(trackIndex)) {
      return;
    }

    AudioItem item = this.playlist.getItem(trackIndex);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (this.ringtoneAllowed && hasTelephony()) {
      menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
    }

    if (this.notificationAllowed) {
      menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
    }

    if (this.alarmAllowed) {
      menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (this.shareAllowed) {
      menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio3379_activity_title);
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
    // Delegates to the shared helper with the "material" key.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) return;

    switch (view.getId()) {
        case R.id.play:
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);

                this.audioService.playerType = 3;

                Intent localIntent =
                    new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;

                localIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
                                     trackIndex);
                localIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                startService(localIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        case R.id.pause:
            if (this.audioService != null)
                startService(new Intent(this.audioService.getPauseAction(), null, this,
                                        this.audioService.getClass()));
            return;
        case R.id.stop:
            if (this.audioService != null)
                startService(new Intent(this.audioService.getStopAction(), null, this,
                                        this.audioService.getClass()));
            return;
        case R.id.prev:
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                        this.audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               android.widget.Toast.LENGTH_LONG).show();
            }
            return;
        case R.id.next:
            if (isPlaylistPlaying()) {
                startService(new Intent(this.audioService.getNextAction(), null, this,
                                        this.audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               android.widget.Toast.LENGTH_LONG).show();
            }
            return;
        case R.id.indicator_shuffle:
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastMessage = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, toastMessage);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastMessage = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, toastMessage);
            }
            return;
        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode =
                (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, toastMessage);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, toastMessage);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, toastMessage);
                    break;
                default:
                    break;
            }
            return;
        default:
            return;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.localBroadcast = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio3379_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      viewStub.setInflatedId(-1);
      View controlsView = viewStub.inflate();
      if (controlsView == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
    if (this.playButton != null) this.playButton.setOnClickListener(this);

    if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

    if (this.stopButton == null) this.stopButton = (ImageButton) findViewById(R.id.stop);
    if (this.stopButton != null) this.stopButton.setOnClickListener(this);

    this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    // The list must exist in audio_main; its size does not depend on its contents.
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.themeIndex == -1) this.themeIndex = AppResources.getThemeId(this);

    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The "LastBad7Html" key must match the one written in onSaveInstanceState.
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
      this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackYear = savedInstanceState.getString("TrackInfoYear");
      this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) setTrackTitle(statusText);
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null) {
      // The auto-play extra is read only on a fresh start, so recreation after rotation does not
      // start the track again.
      if (savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;
    // While the manager is loading or expanding, a new request is not sent; the list arrives by
    // broadcast instead.
    if (!Radio3379_PlaylistManager.isLoadingOrExpanding(this)) {
      // Only do this when the playlist manager isn't loading or expanding
      this.playlistExpandable = Playlist.isExpandable(this,
                                                      R.array.Radio3379_track_types,
                                                      R.array.Radio3379_track_files);

      if (this.playlistExpandable) {
        // See if we have a saved list to start with. If not, expand the playlist and save it
        this.needRefreshAction = true;
        // Accept a saved list up to a day old, or of any age when restoring the state
        loadPlaylist((showingTrackInfo || (trackInfoItem != null)) ? 0L : 24L * 60 * 60 * 1000);
      } else {

        // A list that is not expandable is built synchronously from the four resource arrays and
        // shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio3379/radio_playlist_146358_130378_3379";
        builder = builder.fromResources(this,
                                    R.array.Radio3379_track_files,
                                    R.array.Radio3379_track_titles,
                                    R.array.Radio3379_track_descriptions,
                                    R.array.Radio3379_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        this.playlist = builder.build();

        refreshPlaylistView();
      }
    } else {
      // On a fresh start, set whether the playlist is expandable based on the playlist file resources
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Radio3379_track_types,
                                                        R.array.Radio3379_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      // Force the refresh icon to spin if we are in the middle of expanding the list
      if (Radio3379_PlaylistManager.isExpanding(this))
          startRefreshSpinner();
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();

    if (display != null) this.displayRotation = display.getRotation();
    // -1 asks for theme-derived colors until onToolbarSwatchReady supplies real ones.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            Radio3379.this.showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Radio3379.this.showingTrackInfo = false;
                        }
                    }).create();
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            String gettingTrackMessage = getString(R.string.getting_track_info);

            dialog.setMessage(gettingTrackMessage);
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Radio3379.this.trackInfoTask != null) {
                        Radio3379.this.trackInfoTask.cancel(true);
                        Radio3379.this.trackInfoTask = null;
                        Radio3379.this.trackInfoItem = null;

                        Radio3379.this.removeDialog(3);
                    }
                }
            });
            return dialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareVisible) {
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

    // Does the refresh action need to be visible?
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);

      // Start the spinner if needed
      if (progressWhenReady) startRefreshSpinner();
    } else {
      refreshItem = null;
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
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    int itemId = item.getItemId();

    switch (itemId) {
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 1).show();
            break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        }
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;
        case R.id.share:
            String shareMessage = "";

            if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
                String trackTitle = this.audioService.getNowPlayingText();

                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    String noTrackMessage = getString(R.string.no_track);
                    if (!trackTitle.equals(noTrackMessage)) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem audioItem = this.audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.isRemote()) {
                    if (shareMessage.length() > 0) shareMessage = shareMessage + " ";
                    shareMessage = shareMessage + audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                shareMessage = getTrackLabel(playlist.getCurrentItem());
            }

            if (shareMessage.length() == 0) {
                shareMessage = getString(R.string.listening_to, AppResources.getAppName(this, themeIndex));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);

            startActivity(shareIntent);
            break;
        case R.id.stop:
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this,
                                        this.audioService.getClass()));
            }
            break;
        default:
            handled = false;
    }

    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }

    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    saveListPosition();

    this.retainInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    TextView textView;
    switch (id) {
        case 2:
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((this.trackTitle == null) || (this.trackTitle.length() <= 0) ?
                                     getString(R.string.track_has_no_title) : this.trackTitle);
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description has been laid out;
                            // scrolling before layout would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                return;
            }
            break;
        case 3:
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Get stream item info
                    if (this.isHtmlChanged(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.FetchListener streamListener = new StreamInfoTask.FetchListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                                    // An empty result also marks the URI, so the next request
                                    // shows the empty info without fetching again.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, streamInfo);
                            }

                            @Override
                            public final void onError(String url, int code) {
                                // Only codes -3 and -1 mark the URI; other errors still show empty
                                // info but allow a retry later.
                                if (code == -3 || code == -1)
                                    lastBadHtml = url;
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        StreamInfoTask infoTask = new StreamInfoTask(streamListener);

                        this.trackInfoTask = infoTask;
                        infoTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;

                    TrackInfoListener localTrackInfoCallback =
                        new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo result) {
                                // Clearing these before posting means a save during the hand-off
                                // no longer records the item as pending.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackTitle = (result != null) ? result.title : item.title;
                                            trackAlbum = (result != null) ? result.album : item.album;
                                            trackArtist = (result != null) ? result.artist : item.artist;
                                            trackYear = (result != null) ? result.year : item.year;
                                            trackShoutcast = "";
                                            trackDescription = (result != null) ? result.description : item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                    if (item.isAsset()) {
                        // Asset names are resolved inside the playlist folder when one is set, for
                        // example folder "tracks" and URI "a.mp3" become "tracks/a.mp3". If
                        // opening fails, the lookup state is dropped and the progress dialog
                        // removed.
                        AssetInfoTask assetTask = new AssetInfoTask(localTrackInfoCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            String name = item.uri;
                            if ((this.playlist != null) && (this.playlist.folder != null) && !"".equals(this.playlist.folder))
                                name = this.playlist.folder + "/" + name;
                            AssetFileDescriptor afd = getAssets().openFd(name);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(localTrackInfoCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
            break;
        default:
            break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  // Result returns after asking for permission to write external storage
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    int ringtoneType;
    switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                setSystemSound(this.pendingTrackIndex, ringtoneType);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setSystemSound(this.pendingTrackIndex, ringtoneType);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setSystemSound(this.pendingTrackIndex, ringtoneType);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Clear the pending request
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  // Reloads or re-expands an expandable playlist when the activity comes back
  @Override
  protected void onRestart() {
    super.onRestart();

    if (!this.playlistExpandable) return;

    AdHelper.reset();

    PlaylistStatus playlistStatus = Radio3379_PlaylistManager.getStatus(this);

    if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
    else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist(24L * 60 * 60 * 1000);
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
    this.retainInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (this.trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
    outState.putString("LastBad7Html", this.lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    if ((showingTrackInfo) && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();

        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackTitle);
    outState.putString("TrackInfoAlbum", this.trackAlbum);
    outState.putString("TrackInfoArtist", this.trackArtist);
    outState.putString("TrackInfoYear", this.trackYear);
    outState.putString("TrackInfoShoutcast", this.trackShoutcast);
    outState.putString("TrackInfoDescription", this.trackDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);

    if ((!this.serviceBound) && (!this.serviceStarting)) {
      this.serviceStarting = true;
      Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START",
                                     null,
                                     this,
                                     AudioService.class);
      playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
      bindService(playIntent, this.audioConnection, 1);
    }

    if (this.audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.localBroadcast.registerReceiver(this.audioReceiver, intentFilter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
          this.localBroadcast.registerReceiver(this.ringtoneReceiver, intentFilter);
    }
    if (this.playlistReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction(
          "com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");

      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
          this.localBroadcast.registerReceiver(this.playlistReceiver, intentFilter);
    }

    updateNowPlaying();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // isSavingOrExpanding guards against starting a save while the manager is still writing or
    // rebuilding the list.
    if (this.playlistExpandable && !Radio3379_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound) {
      unbindService(this.audioConnection);

      this.serviceBound = false;
      this.serviceStarting = false;
    }

    if (this.audioReceiver != null) {
      this.localBroadcast.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.localBroadcast.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;

    stopRefreshSpinner();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;

      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) controls.setBackgroundColor(this.toolbarColor);
    }

    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    super.setContentView(R.layout.audio_main);
  }

  /**
   * Drops the finished lookup, as showTrackInfo does.
   */
  void resetTrackInfoState() {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
  }

  /**
   * Clears the lookup state at once, then on the UI thread replaces the progress dialog with
   * dialog 2. With real stream info, the title gets the current song after two line separators,
   * and the stream text lists status (non-zero means online), current and unique listeners, peak,
   * maximum and bitrate. Artist, album and year are emptied because streams do not supply them.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    this.trackInfoTask = null;
    this.trackInfoItem = null;

    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
          @Override
          public final void run() {
              removeDialog(3);
              String infoText;
              if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                  String newLine = System.getProperty("line.separator");
                  trackTitle = (streamInfo.getSongTitle().length() > 0) ?
                      (item.title + newLine + newLine + streamInfo.getSongTitle()) : item.title;
                  infoText = Radio3379.this.getString((streamInfo.status != 0)
                                                     ? R.string.metadata_status_online
                                                     : R.string.metadata_status_offline)
                      + newLine
                      + Radio3379.this.getString(R.string.metadata_current_listeners,
                                                 Integer.valueOf(streamInfo.currentListeners),
                                                 Integer.valueOf(streamInfo.uniqueListeners))
                      + newLine
                      + Radio3379.this.getString(R.string.metadata_peak_listeners,
                                                 Integer.valueOf(streamInfo.peakListeners))
                      + newLine
                      + Radio3379.this.getString(R.string.metadata_max_listeners,
                                                 Integer.valueOf(streamInfo.maxListeners))
                      + newLine
                      + Radio3379.this.getString(R.string.metadata_bitrate,
                                                 Integer.valueOf(streamInfo.bitrate));
              } else {
                  trackTitle = item.title;
                  infoText = "";
              }
              trackShoutcast = infoText;
              trackArtist = "";
              trackAlbum = "";
              trackYear = "";
              trackDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;

              showDialog(2);

              Radio3379.this.isHtmlChanged(item.uri);
          }
      });
    }
  }

  // Brings the cache state of the playlist items up to date with the files and the player
  final class CacheSyncTask extends AsyncTask {
      Radio3379 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
          Playlist playlist = activity.playlist;
          boolean updatedCache = false;

          if ((playlist != null) && (activity.audioCacheService != null)) {
              boolean connected = NetworkState.isAvailable();
              // Being offline counts as the file being missing in the checks below.
              boolean wifi = NetworkState.isWifiConnected();

              if (activity.audioService != null) {
                  boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                  AudioItem currentItem = playlistPlaying ?
                      activity.audioService.getCurrentItem() : AudioItem.empty();
                  int count = activity.playlist.size();

                  for (int i = 0; (i < count) && !isCancelled(); i++) {
                      AudioItem item = activity.playlist.getItem(i);
                      if (item != null) {
                          String fromUri = item.uri;
                          boolean isCurrent = item.matches(currentItem);
                          // A downloaded flag without a file clears the flag. A DOWNLOADED state
                          // without the flag sets the flag if the file exists, or resets the state
                          // to NONE.
                          if (activity.audioCacheService.isTracked(fromUri)) {
                              CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                              if (cacheItem.downloaded) {
                                  boolean fileExists = connected && activity.isCacheFilePresent(cacheItem.fileName);

                                  if (!fileExists) {
                                      activity.audioCacheService.setDownloaded(fromUri, false);
                                      updatedCache = true;
                                  }
                              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                  boolean fileExists = connected && activity.isCacheFilePresent(cacheItem.fileName);

                                  if (fileExists) {
                                      activity.audioCacheService.setDownloaded(fromUri, true);
                                  } else {
                                      activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                  }
                                  updatedCache = true;
                              }

                              CacheItem.CacheState state = cacheItem.state;

                              // On wifi, a queued item starts downloading. A PLAYING or STREAMING
                              // state on an item that is not the current track of this playlist
                              // becomes STOPPED.
                              if (wifi && (state == CacheItem.CacheState.QUEUED)) {
                                  if (item.isDownloadable() && !item.type.isLiveStream())
                                      activity.audioCacheService.startDownload(item.uri);
                              } else if (((state == CacheItem.CacheState.PLAYING) ||
                                          (state == CacheItem.CacheState.STREAMING)) &&
                                         (!playlistPlaying || !isCurrent)) {
                                  activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.STOPPED);

                                  updatedCache = true;
                              }
                          }
                          // The current item takes its state from the service: STREAMING or
                          // PLAYING while playing, PAUSED when paused. In any other player state
                          // it is left alone.
                          if (playlistPlaying && isCurrent) {
                              AudioCacheService acs;
                              CacheItem.CacheState state;

                              if (activity.audioService.isPlaying()) {
                                  if (activity.audioService.isStreaming()) {
                                      acs = activity.audioCacheService;
                                      state = CacheItem.CacheState.STREAMING;
                                  } else {
                                      acs = activity.audioCacheService;
                                      state = CacheItem.CacheState.PLAYING;
                                  }
                              } else {
                                  if (!activity.audioService.isPaused()) {
                                      continue;
                                  }
                                  acs = activity.audioCacheService;
                                  state = CacheItem.CacheState.PAUSED;
                              }
                              acs.updateStatus(fromUri, state);
                              updatedCache = true;
                          }
                      }
                  }
              } else {
                  // Without the audio service, only the downloaded flags are reconciled; playback
                  // states are untouched.
                  int count = activity.playlist.size();

                  for (int i = 0; (i < count) && !isCancelled(); i++) {
                      AudioItem item = activity.playlist.getItem(i);

                      if (item != null) {
                          String fromUri = item.uri;
                          if (activity.audioCacheService.isTracked(fromUri)) {
                              CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                              if (cacheItem.downloaded) {
                                  boolean fileExists = connected && activity.isCacheFilePresent(cacheItem.fileName);

                                  if (fileExists) {
                                      continue;
                                  }
                                  activity.audioCacheService.setDownloaded(fromUri, false);
                              } else {
                                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                      continue;
                                  }
                                  boolean fileExists = connected && activity.isCacheFilePresent(cacheItem.fileName);

                                  if (fileExists) {
                                      activity.audioCacheService.setDownloaded(fromUri, true);
                                  } else {
                                      activity.audioCacheService.updateStatus(fromUri, CacheItem.CacheState.NONE);
                                  }
                              }
                              updatedCache = true;
                          }
                      }
                  }
              }
          } else if (activity.playlist != null) {
              AudioCacheService acs = activity.audioCacheService;
          }

          return new Boolean(updatedCache);
      }

      @Override
      protected final void onCancelled() {}

      @Override
      protected final void onPostExecute(Object result) {
          Boolean updatedCache = (Boolean) result;
          if ((!isCancelled())
              && (updatedCache.booleanValue())
              && (activity.recyclerView != null)) {
              RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
              if (adapter != null) adapter.notifyDataSetChanged();
          }
      }
  }

  public class AudioCacheServiceReceiver
      extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver
      extends BroadcastReceiver {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistPlaying()) return;
      if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
        switch (AudioService.PlaybackState.valueOf(stateName)) {
            case Preparing:
                if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                updatePlayPauseButtons(true);
                if ((blinkTimer != null) && (timeCurrentView != null)) {
                    blinkTimer.stop();
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                if (seekBar != null) seekBar.setProgress(0);
                setCurrentTime("0:00");
                break;
            case Stopped:
                if (seekBar == null)
                    seekBar = ((SeekBar) findViewById(R.id.seekbar));
                if (seekBar != null) seekBar.setProgress(0);
                setCurrentTime("0:00");
                updatePlayPauseButtons(false);
                if ((blinkTimer != null) && (timeCurrentView != null)) {
                    blinkTimer.stop();
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    setTrackTitle("");
                break;
            case Playing:
                updateNowPlaying();
                updatePlayPauseButtons(true);
                if ((blinkTimer != null) && (timeCurrentView != null)) {
                    blinkTimer.stop();
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                break;
            case Paused:
                updatePlayPauseButtons(false);
                if (blinkTimer != null) blinkTimer.start();
                break;
            default:
                break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION",
                                            0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION",
                                            0);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String textToShow = intent.getStringExtra(
                "com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped, incoming text is replaced by an
        // empty title unless the current title is already no_track.
        if ((textToShow == null) || (textToShow.length() == 0)) {
          textToShow = getString(R.string.no_track);
        } else if ((audioService != null)
            && (audioService.getState() == AudioService.PlaybackState.Stopped)
            && (statusText != null)
            && !statusText.equals(getString(R.string.no_track))) {
          textToShow = "";
        }
        setTrackTitle(textToShow);
      } else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
        // An error message replaces the title only when present.
        if (text != null) setTrackTitle(text);
      }
    }
  }

  public class PlaylistManagerReceiver
      extends BroadcastReceiver {
    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean audioService_playlist_changed = false;
        String action = intent.getAction();

        if ("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This check runs before the playlist field is replaced, so it asks whether the
            // service has no list or holds the old one; only then does the service follow the new
            // list.
            if ((Radio3379.this.audioService != null) && ((Radio3379.this.audioService.getPlaylist() == null) || Radio3379.this.audioService.getPlaylist().isSamePlaylist(Radio3379.this.playlist))) {
                audioService_playlist_changed = true;
            }

            // A loaded list keeps the current repeat mode and play order.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlayOrder();
            Playlist tempPlaylist = Radio3379_PlaylistManager.getCurrentPlaylist();

            if (tempPlaylist != null) {
                playlist = tempPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncWithServicePlaylist(playlist);

                refreshPlaylistView();

                savePlaylist();

                if (audioService_playlist_changed) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                Radio3379.this.updateNowPlaying();

                if ((Radio3379.this.audioService != null) && (Radio3379.this.isPlaylistPlaying()) && (Radio3379.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (Radio3379.this.blinkTimer != null) {
                        Radio3379.this.blinkTimer.start();
                    }
                }
            }
        } else if ("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
        } else if ("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same follow-the-service decision as for LOADED, taken before the field changes.
            if ((Radio3379.this.audioService != null) && ((Radio3379.this.audioService.getPlaylist() == null) || Radio3379.this.audioService.getPlaylist().isSamePlaylist(Radio3379.this.playlist)))
                audioService_playlist_changed = true;
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlayOrder();
            Playlist tempPlaylist = Radio3379_PlaylistManager.getCurrentPlaylist();

            if (tempPlaylist != null) {
                playlist = tempPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncWithServicePlaylist(playlist);

                refreshPlaylistView();
                if (audioService_playlist_changed) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
            }

            // The spinner stops even when no playlist came back.
            Radio3379.this.stopRefreshSpinner();
        } else if ("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev130378.app146358.Radio3379.PlaylistManager.broadcast.ERROR".equals(action)) {
            String error = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
            if (error != null) {
                // valueOf throws if the status name is not a PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(error);

                switch (status) {
                    case ERROR_EXPANDING:
                        Radio3379.this.stopRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }
  }

  public class SetRingtoneReceiver
      extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }
        else if ("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action)) {
        }
    }

    public SetRingtoneReceiver() {}
  }
}
