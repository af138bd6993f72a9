/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by binding to AudioService and sending it intents, while AudioCacheService
 * handles downloads of single tracks. Loading and expansion run in Radio52291_PlaylistManager,
 * which reports back through local broadcasts; PlaylistManagerReceiver turns those into a new
 * playlist shared with the service, and AudioServiceReceiver keeps the title, elapsed time and
 * play/pause buttons in step with playback. The activity and the bound service can end up holding
 * the same Playlist object, so repeat and shuffle changes are written to both. Binding and
 * receiver registration happen in onStart and are undone in onStop, and the ringtone-style context
 * actions pass through write-settings and storage permission steps before SetRingtoneService is
 * started.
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
 * The activity is its own button click listener and its own item-click and context-menu listener
 * for the list; updateList passes it three times to the PlaylistAdapter constructor, once for each
 * of those roles.
 */
public class Radio52291 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean debugEnabled = true;

  /**
   * Static, so one helper is shared by every instance of this activity; isParentReachable is its
   * only user here.
   */
  private static MivorioActivity.ActivityHelper activityHelper =
      new MivorioActivity.ActivityHelper();
  /**
   * Holds the last toolbar swatch color that was not -1; onToolbarSwatchReady stores it and paints
   * the music controls background with it.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle. It is saved under "StatusText" and reapplied in onCreate,
   * and the Stopped and now-playing handlers compare it with the no_track string to decide whether
   * to blank the title.
   */
  private String statusText;
  /**
   * Obtained from the binder in onServiceConnected and set to null in onDestroy; code reaching it
   * checks for null directly or goes through isCurrentPlaylist, which does.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Set only through cacheConnection; while it is null, the download and delete actions fall back
   * to starting AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop so a sync cannot run on after the activity stops.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads its
   * scroll position, so both find nothing to do before the first track info dialog.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info description, saved with the instance state and reapplied after
   * layout in onPrepareDialog; showTrackInfo resets it to 0 for each new lookup.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what dialog 2 displays. showTrackInfo fills them and they are saved
   * and restored so the dialog can be rebuilt after the activity is recreated; an empty or null
   * value hides that section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose track info is being looked up. A non-null value at save time is written to the
   * bundle, which makes onCreate treat track info as pending.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy, and
   * cleared by showTrackInfo when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A URI that differsFromLastBad compares against; a live stream whose URI equals it skips the
   * network lookup and shows empty stream info. Declared volatile so a write from another thread
   * is seen by the UI thread.
   */
  volatile String lastBad7Html;
  /**
   * True when the track resources describe an expandable playlist; this chooses the cache and
   * playlist manager route in onCreate, and onStop and onRestart act on the playlist only when it
   * is set.
   */
  private boolean playlistExpandable;
  /**
   * Asks updateList or onServiceConnected to start track 0 once the playlist and service are both
   * ready; it is cleared once that check has run.
   */
  private boolean autoPlayFirst;
  /**
   * Set when the instance is retained across a configuration change and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null when the menu has not been built or has no refresh item;
   * showRefreshButton and hideRefreshButton swap its action view for a progress layout.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
   * can show it once the item is available; also saved across recreation.
   */
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps its refresh item; set for expandable playlists and saved across
   * recreation.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
   * clear it and showTrackInfo sets it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoadTask playlistLoadTask;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means not yet resolved; onCreate replaces it with AppResources.getThemeId, and the share
   * fallbacks pass it to AppResources.getAppName.
   */
  int themeColor = -1;
  /**
   * pendingRequest holds the context action (1 ringtone, 2 notification, 3 alarm) and pendingType
   * holds the list position, despite its name. Both are -1 when nothing waits for a permission,
   * and every end of the permission flow puts them back to -1.
   */
  private int pendingRequest = -1;
  private int pendingType = -1;
  /**
   * Overwritten in onStart from PodcastPreferences, so the initial value only matters before the
   * first start.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is reused by showToast so quick repeated toggles replace the text instead of
   * queueing several toasts.
   */
  private Toast toast = null;
  /**
   * The initial colors last only until applyColorScheme runs from onCreate, and they stay when the
   * toolbar theme lookup there returns 0.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBound is true between a completed connection and unbinding; serviceBinding marks a bind
   * request in flight. onStart checks both so it does not bind twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag decides whether its entry is added to the track context menu and whether
   * onContextItemSelected acts on it; only sharing starts enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Phase of the elapsed-time blink; the blink runnable flips it on each run.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so runnables posted to it, such as the track
   * info display, run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * The display rotation recorded when the activity is created.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
   * means none, and it is put back to -1 once it has been used.
   */
  private int autoPlayTrack = -1;

  /**
   * Connects the activity to AudioService and, once connected, lines up the activity's playlist
   * with the service's and performs any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service hands back a ServiceBinder whose serviceReference yields the service object;
      // the result can be null, which the checks below allow for.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;

      // Refreshes the title, time and buttons at once, since the service may already be playing
      // when the activity attaches.
      updatePlayerStatus();

      // A paused service playing this playlist is shown by blinking the elapsed time, the same cue
      // the Paused broadcast gives.
      if (audioService != null && isCurrentPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // When the service already plays an equivalent playlist, the activity adopts the
          // service's object so both share one current index and mode set, and the adapter is
          // pointed at it so highlights follow the service.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service with no playlist, or an empty one, is given the activity's playlist so play
          // requests have something to play.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // A track index from the launching intent wins over autoPlayFirst; both are cleared so a
        // later reconnection does not start playback again.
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
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Same binder pattern as the audio connection: the cache service is taken from
      // serviceReference and marked bound.
      ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;

      // selectFile is called before mergeCache on each connection, in that order.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.mergeCache("Radio52291_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      playlistLoadTask = null;
    }
  };

  // Toggles the visibility of the elapsed time while blinking.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each run flips blinkVisible, so successive runs alternate the time view between shown and
      // hidden; the first run hides it because blinkVisible starts false.
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Shows the service's playback position and reposts itself one second later for as long as the
   * service reports it is playing, so it stops on its own after pause or stop.
   */
  private Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has no position; the time then reads 0:00 and the
          // seek bar is set to -1.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // The repeat is posted on whichever view is present: the seek bar if it exists,
            // otherwise the time view.
            seekBar.postDelayed(positionUpdater, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(positionUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for a track. With title "Song", artist "A", no album and year "1999" the
   * label is "Song (A, 1999)"; a remote item then gets a space and its URI appended; with no title
   * the URI alone is used. The result is always passed through the listening_to format string, so
   * even a null item yields that string with an empty argument.
   */
  private String buildTrackLabel(AudioItem item) {
    String trackLabel = "";

    // Append the song name, artist, album, and/or source.
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String source = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasSource = source != null && source.length() > 0;
        // The parenthesised part appears only when at least one of artist, album or year is
        // non-empty, and the pieces are joined with ", " in that order.
        if (hasArtist || hasAlbum || hasSource) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasSource) {
              title += ", " + source;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasSource) {
              title += ", " + source;
            }
          } else if (hasSource) {
            title += source;
          }
          title += ")";
        }

        // Remote items carry their URI so the recipient of the shared text can reach the stream.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        trackLabel = title;
      } else {
        String path = item.uri;
        if (path != null && path.length() > 0) {
          trackLabel = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackLabel);
  }

  @Override
  public void onItemClick(final int position) {
    // Negative positions come from an adapter with no valid item and are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The menu item id is set to the list position and the group id names the action, which is how
    // onContextItemSelected recovers both; an invalid position gives no entries at all.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // Track info (group 6) is offered only when an item exists at the position; the other
        // entries are added whether or not it does.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Setting a ringtone is offered only on devices with a phone radio, as reported by
      // hasTelephony.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio52291_activity_title);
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
    // Asks the shared helper whether the parent screen can be reached for the "material" case.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 is the system write-settings screen opened by requestWriteSettings; if access is
    // now granted the stored action resumes, otherwise the pending pair is dropped.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          // Both pending values must be set, so a result arriving after the request was abandoned
          // does nothing.
          if (pendingRequest != -1 && pendingType != -1) {
            startSetRingtone(pendingRequest, pendingType);
          }
        } else {
          pendingRequest = -1;
          pendingType = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Button clicks for the play, pause, stop, previous, next, shuffle and repeat controls are
    // dispatched by view id.
    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {
      // The activity's playlist is handed to the service before each play so the service plays
      // what the list shows; the track index is the playlist's current index, or 0 when there is
      // no playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // When the service is playing this playlist, previous and next go to the service; otherwise
      // only the local current index moves and the list is redrawn to show the new highlight.
      if (isCurrentPlaylist()) {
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
    } else if (id == R.id.next) {
      if (isCurrentPlaylist()) {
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
    } else if (id == R.id.indicator_shuffle) {
      // Toggle the shuffle mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Shift the value.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the list position set in onCreateItemContextMenu; -1 marks an item that
    // did not come from that menu.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case 1:
        // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound. Without
        // write-settings access the request is parked and the user is sent to grant it first,
        // after which onActivityResult resumes it.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            startSetRingtone(1, position);
          } else {
            requestWriteSettings(1, position);
          }
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            startSetRingtone(2, position);
          } else {
            requestWriteSettings(2, position);
          }
        }
        break;
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            startSetRingtone(3, position);
          } else {
            requestWriteSettings(3, position);
          }
        }
        break;
      // Sharing builds a plain-text ACTION_SEND intent from the track label, falling back to the
      // app name when the label is empty, and reports a missing playlist or item with a toast
      // instead.
      case 4: {
        if (!shareAllowed) {
          break;
        }
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            String trackLabel = buildTrackLabel(audioItem);
            if (trackLabel.length() == 0) {
              trackLabel = getString(R.string.listening_to, AppResources.getAppName(this,
                  themeColor));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
        }
        break;
      }
      // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts the
      // actual lookup, whose result replaces the progress dialog with dialog 2.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            gettingTrackInfoItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Group 11 downloads a track and then plays it. The play request is wrapped in a
      // PendingIntent that the cache service fires when the download completes, so playback starts
      // only after the file is available.
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Fresh request codes keep each PendingIntent distinct: Android treats PendingIntents
            // with the same action, component and request code as one and ignores extras when
            // matching, so reusing a code with flags 0 would keep the earlier extras.
            int requestStart = RequestCodes.next();

            Playlist currentPlaylist = playlist;
            String itemTitle = audioItem.title;

            // Prepare the intent to play the audio.
            Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio52291_PlaylistManager.getActionPrefix());
            if (itemTitle != null && !itemTitle.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", itemTitle);
            }

            // A second PendingIntent lets the service reload the saved playlist file if it has to,
            // and travels inside the play intent.
            Intent loadIntent = Radio52291_PlaylistManager.createLoadIntent(this, "Radio52291_playlist.json");
            playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent playPendingIntent =
                PendingIntent.getService(this, requestStart, playIntent, 0);
            // Without a PendingIntent there is nothing to fire after the download, so the action
            // stops here with an error toast.
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG)
                  .show();
              return true;
            }
            // A bound cache service is called directly; otherwise AudioCacheService is started
            // with a DOWNLOAD intent carrying the same URI, auto-play flag and play PendingIntent.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
            } else {
              Intent downloadIntent =
                  new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                      AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;
      // Group 12 downloads without playing. Like group 11 it skips items that are not downloadable
      // and live streams.
      case 12:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.startDownload(audioItem.uri);
            } else {
              Intent downloadIntent =
                  new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                      AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Group 13 cancels a download, but only through a bound cache service; there is no intent
      // fallback for it.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      // Pause (16) and stop (17) act only on the track the service is currently playing from this
      // same playlist; for any other row they do nothing.
      case 16:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      // Group 18 resets saved progress to 0. For the service's current track the service is also
      // reset; for other tracks a bound cache service is needed, and the list is redrawn only when
      // something was actually reset.
      case 18: {
        if (audioService != null && playlist != null) {
          boolean handled = false;

          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();

            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getItemUri(position), 0);
            }
            handled = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getItemUri(position), 0);
            handled = true;
          }

          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      // Group 19 deletes the cached copy, directly when bound, otherwise through a DELETE intent
      // to AudioCacheService.
      case 19:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(audioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Returning true tells the framework the selection was consumed, even when a check above made
    // the action do nothing.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Pass the bundle along to the base class.
    super.onCreate(savedInstanceState);

    // The broadcast manager has to exist before onStart registers the receivers on it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio52291_activity_title);

    // The controls are inflated into a stub; setInflatedId(-1) leaves the inflated view with the
    // id declared in radio_controls, and the stub is hidden if inflation returns nothing.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Wire and initialize controls.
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

    // Set up the adapter to use the recycler view (a vastly more efficient list).
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip relayout when the adapter contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppResources.getThemeId(this);
    }

    boolean pendingTrackInfo;
    // Restores the track info state, the status text and the refresh flags saved by
    // onSaveInstanceState; the key names must stay the same in both methods.
    if (savedInstanceState != null) {
      // Restore the state of the list and player if possible.
      pendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = pendingTrackInfo;
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup interrupted by recreation counts as pending track info even when the dialog
      // itself was not showing.
      if (gettingTrackInfoItem != null) {
        pendingTrackInfo = true;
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

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      pendingTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The auto-play index is read only on a fresh start, so a recreated activity does not start
      // the track again.
      if (savedInstanceState == null) {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // Now load the playlist.
    boolean isLoadingOrExpanding = Radio52291_PlaylistManager.isLoadingOrExpanding(this);
    if (!isLoadingOrExpanding) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio52291_track_types, R.array.Radio52291_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Expandable playlists are loaded from the cached JSON file. The max age is 86400000 ms
        // (one day), or 0 when track info is showing or pending.
        loadPlaylistFromCache(!showingTrackInfo && !pendingTrackInfo ? 86400000L : 0L);
      } else {
        // A playlist that is not expandable is built directly from the resource arrays, with OFF
        // repeat and the current shuffle mode, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52291/radio_playlist_146358_130378_52291";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
            R.array.Radio52291_track_files,
            R.array.Radio52291_track_titles,
            R.array.Radio52291_track_descriptions,
            R.array.Radio52291_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = getClass().getName();
        playlist = resourceExpander.build();
        updateList();
      }
    } else {
      // Only restore this when the activity is being created.
      if (savedInstanceState == null) {
        // Only on a fresh start are the expandable flags computed here; after recreation they come
        // from the saved state.
        needRefreshAction = Playlist.isExpandable(this,
            R.array.Radio52291_track_types, R.array.Radio52291_track_files);
        playlistExpandable = needRefreshAction;
      }

      boolean isExpanding = Radio52291_PlaylistManager.isExpanding(this);
      // While the manager is expanding, the refresh spinner is shown now and hidden by the
      // PLAYLIST_EXPANDED or expanding-error broadcast.
      if (isExpanding) {
        showRefreshButton();
      }
    }

    // This should always map to music.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The ad is loaded into the content layout here and again from onDelayedAdLoad.
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(Radio52291.this, layout);

    WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wmgr.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyColorScheme to take its colors from the toolbar theme.
    applyColorScheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 shows track info and dialog 3 is the progress spinner shown while info is fetched;
    // other ids go to the base class.
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after a
                // configuration change.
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
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the lookup and removes the dialog, so the next request
        // creates a new one; with no task running the cancel does nothing here.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is shown as an action when sharing is enabled and removed from the menu
    // otherwise.
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // A refresh requested before the menu existed is shown now that refreshMenuItem is available.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        showRefreshButton();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The base class gets the inflater and menu together with true.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(Radio52291.this, layout);
  }

  @Override
  protected void onDestroy() {
    // The lookup task is cancelled and the service reference dropped so nothing refers to this
    // activity after it is destroyed.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Going to the current track only shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved before refreshing so updateList can restore it once the
        // expanded playlist arrives.
        savePosition();
        refreshPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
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
      case R.id.share:
        // The share text prefers the service's now-playing text unless it equals the no_track
        // string, adding the URI for remote items; otherwise the playlist's current item is used,
        // and the app name is the final fallback.
        String trackLabel = "";

        // If the service is still running, we may have this up.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String serviceTitle = audioService.getNowPlayingText();
          if (serviceTitle != null && serviceTitle.length() > 0 &&
              !serviceTitle.equals(getString(R.string.no_track))) {
            trackLabel = getString(R.string.listening_to, serviceTitle);
          }

          AudioItem serviceItem = audioService.getCurrentItem();
          if (serviceItem != null && serviceItem.isRemote()) {
            if (trackLabel.length() > 0) {
              trackLabel += " ";
            }
            trackLabel += serviceItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackLabel = buildTrackLabel(playlist.getCurrentItem());
        }

        if (trackLabel.length() == 0) {
          trackLabel = getString(R.string.listening_to, AppResources.getAppName(this,
              themeColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
        startActivity(shareIntent);
        handled = true;
        break;
      // The shuffle items leave handled false, so the item is also passed on to the base class.
      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleOff, null);
        break;
      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleOn, null);
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
        }
        handled = true;
        break;
      default:
        break;
    }

    // Unhandled items go to the base class, and its answer is returned.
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

    // The list position and player state are written each time the activity pauses so updateList
    // can restore the scroll.
    savePosition();

    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Fills dialog 2 from the trackInfo fields each time it is shown: a section appears only when
    // its value is non-empty and is hidden otherwise.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          String title = null;
          // A missing title is replaced with track_has_no_title rather than left blank.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            title = trackInfoTitle;
          } else {
            title = getString(R.string.track_has_no_title);
          }
          tv.setText(title);
        }

        View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
        View artist_line = trackInfoView.findViewById(R.id.artist_line);
        TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artist_heading != null) {
            artist_heading.setVisibility(View.VISIBLE);
          }
          if (artist_line != null) {
            artist_line.setVisibility(View.VISIBLE);
          }
          if (artist_text != null) {
            artist_text.setText(trackInfoArtist);
            artist_text.setVisibility(View.VISIBLE);
          }
        } else {
          if (artist_heading != null) {
            artist_heading.setVisibility(View.GONE);
          }
          if (artist_line != null) {
            artist_line.setVisibility(View.GONE);
          }
          if (artist_text != null) {
            artist_text.setVisibility(View.GONE);
          }
        }

        View album_heading = trackInfoView.findViewById(R.id.album_heading);
        View album_line = trackInfoView.findViewById(R.id.album_line);
        TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (album_heading != null) {
            album_heading.setVisibility(View.VISIBLE);
          }
          if (album_line != null) {
            album_line.setVisibility(View.VISIBLE);
          }
          if (album_text != null) {
            album_text.setText(trackInfoAlbum);
            album_text.setVisibility(View.VISIBLE);
          }
        } else {
          if (album_heading != null) {
            album_heading.setVisibility(View.GONE);
          }
          if (album_line != null) {
            album_line.setVisibility(View.GONE);
          }
          if (album_text != null) {
            album_text.setVisibility(View.GONE);
          }
        }

        View year_heading = trackInfoView.findViewById(R.id.year_heading);
        View year_line = trackInfoView.findViewById(R.id.year_line);
        TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (year_heading != null) {
            year_heading.setVisibility(View.VISIBLE);
          }
          if (year_line != null) {
            year_line.setVisibility(View.VISIBLE);
          }
          if (year_text != null) {
            year_text.setText(trackInfoYear);
            year_text.setVisibility(View.VISIBLE);
          }
        } else {
          if (year_heading != null) {
            year_heading.setVisibility(View.GONE);
          }
          if (year_line != null) {
            year_line.setVisibility(View.GONE);
          }
          if (year_text != null) {
            year_text.setVisibility(View.GONE);
          }
        }

        View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcast_heading != null) {
            shoutcast_heading.setVisibility(View.VISIBLE);
          }
          if (shoutcast_line != null) {
            shoutcast_line.setVisibility(View.VISIBLE);
          }
          if (shoutcast_text != null) {
            shoutcast_text.setText(trackInfoShoutcast);
            shoutcast_text.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcast_heading != null) {
            shoutcast_heading.setVisibility(View.GONE);
          }
          if (shoutcast_line != null) {
            shoutcast_line.setVisibility(View.GONE);
          }
          if (shoutcast_text != null) {
            shoutcast_text.setVisibility(View.GONE);
          }
        }

        View description_heading = trackInfoView.findViewById(R.id.description_heading);
        View description_line = trackInfoView.findViewById(R.id.description_line);
        TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (description_heading != null) {
            description_heading.setVisibility(View.VISIBLE);
          }
          if (description_line != null) {
            description_line.setVisibility(View.VISIBLE);
          }
          if (description_text != null) {
            description_text.setText(trackInfoDescription);
            description_text.setVisibility(View.VISIBLE);

            // The saved scroll offset is applied in a posted runnable because the ScrollView has
            // not laid out the new text yet when the dialog is prepared.
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (description_heading != null) {
            description_heading.setVisibility(View.GONE);
          }
          if (description_line != null) {
            description_line.setVisibility(View.GONE);
          }
          if (description_text != null) {
            description_text.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Preparing dialog 3 starts the lookup matching the item type: stream metadata for live
      // streams, asset details for bundled files, remote details otherwise.
      final AudioItem audioItem = gettingTrackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // A live stream whose URI equals lastBad7Html skips the network request and shows empty
          // stream info straight away.
          if (differsFromLastBad(audioItem.uri)) {
            gettingTrackInfoItem = audioItem;
            Radio52291$15 listener = new Radio52291$15(this, audioItem);
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{audioItem.uri});
          } else {
            showTrackInfo(audioItem, StreamInfo.empty());
          }
        } else {
          gettingTrackInfoItem = audioItem;
          Radio52291$16 listener = new Radio52291$16(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String path = audioItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Asset paths are relative to the playlist folder when one is set, so "a.mp3" in
              // folder "Radio52291" opens "Radio52291/a.mp3".
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Radio52291$17(this, audioItem));
              }
            }
          } else {
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{audioItem.uri});
          }
        }
      } else if (handler != null) {
        handler.post(new Radio52291$18(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the action passed as the permission request code (1 ringtone, 2
    // notification, 3 alarm), and pendingType supplies the list position.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending pair is cleared whatever the outcome, so a denied request cannot be resumed
    // later.
    pendingRequest = -1;
    pendingType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // On return to the activity, an expandable playlist is reconciled with the manager's stored
    // status: EXPANDED triggers a fresh expansion and SAVED reloads the cache file with a one-day
    // maximum age.
    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus status = Radio52291_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFromCache(86400000L);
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
    // Marks that the instance is being retained across a configuration change; onPause clears it
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // An unfinished lookup item is saved as a Parcelable so onCreate can treat it as pending.
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBad7Html);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is taken only while the track info dialog is showing; otherwise
    // the field keeps its last value.
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type is read again on each start so preference changes take effect.
    playerType = PodcastPreferences.getPlayerType(this);

    // The START intent is used for binding with BIND_AUTO_CREATE, which creates the service if
    // needed; serviceBinding blocks a second bind until onStop resets both flags.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Register a receiver to track the state of the audio service.
    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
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

    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Refresh the player controls.
    updatePlayerStatus();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Write the playlist back to cache, unless the playlist manager is busy with it.
    if (playlistExpandable) {
      if (!Radio52291_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Close the audio service connection.
    if (serviceBound) {
      unbindService(audioConnection);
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

    // The cached views are dropped so they are looked up again after restart.
    trackTitleView = null;
    seekBar = null;

    // Ensure the refresh icon is stopped (if visible).
    hideRefreshButton();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarVibrantColor, int appVibrantColor) {
    // -1 means no toolbar color was extracted, in which case only the app color is applied.
    if (toolbarVibrantColor != -1) {
      toolbarColor = toolbarVibrantColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyColorScheme(appVibrantColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void applyColorScheme(int themeVibrantColor) {
    // -1 asks for the toolbar theme's text color; if the theme attribute is missing the current
    // primary color stays.
    if (themeVibrantColor == -1) {
      int tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (tt != 0) {
        themeVibrantColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tt));
        primaryColor = themeVibrantColor;
      }
    } else {
      primaryColor = themeVibrantColor;
    }

    // The secondary color defaults to the primary one and is replaced by the theme's accent color
    // when the toolbar theme exists.
    secondaryColor = primaryColor;
    int tt = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (tt != 0) {
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tt), primaryColor);
    }

    // The play, pause and stop icons are tinted with SRC_IN so only their shapes take the primary
    // color, and the title and time text use it as well.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(primaryColor);
    }

    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(primaryColor);
    }

    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private boolean cachedFileExists(String path) {
    // True only with a bound cache service, a non-empty path, and an existing file at the local
    // path the service maps it to.
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getLocalPath(path)).exists();
  }

  private boolean canWriteSettings() {
    boolean haveAccess = true;
    // Before API 23 write-settings access needs no runtime grant, so this returns true there.
    if (Build.VERSION.SDK_INT >= 23) {
      haveAccess = Settings.System.canWrite(this);
    }
    return haveAccess;
  }

  private boolean differsFromLastBad(String path) {
    boolean differs = false;

    // A null path counts as not differing, so such an item is treated like the last bad URI.
    if (path != null) {
      differs = !path.equals(lastBad7Html);
    }

    return differs;
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  private String getRingtoneTypeName(int type) {
    int nameResid = -1;
    // Only the three RingtoneManager types are named; any other value throws
    // IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        nameResid = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameResid = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameResid = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameResid);
  }

  private boolean hasTelephony() {
    // Without a TelephonyManager the device is assumed to have telephony; otherwise
    // PHONE_TYPE_NONE means no phone radio.
    boolean result = true;
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      int type = tm.getPhoneType();
      result = type != TelephonyManager.PHONE_TYPE_NONE;
    }
    return result;
  }

  private void hideRefreshButton() {
    // Removing the action view brings back the normal refresh icon.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshInProgress = false;
  }

  private boolean isCurrentPlaylist() {
    boolean rightPlaylist = false;
    // True only when the service is bound and its playlist is the same as the activity's, by
    // isSamePlaylist.
    if (audioService != null && playlist != null) {
      rightPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return rightPlaylist;
  }

  private void loadPlaylistFromCache(long maxAge) {
    // Asks the playlist manager to load the JSON file; the answer arrives as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED, and a file older than maxAge (0 for any age in the caller's sense of
    // forcing) is handled by the manager.
    Intent loadIntent = new Intent("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.action.LOAD", null, this, Radio52291_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio52291_playlist.json");
    loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * Moves the current index, then asks the service to play that index if both the adapter item and
   * the service exist; with either missing only the index changes.
   */
  private void playTrack(final int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // The item is taken from the adapter rather than the playlist, so an adapter that is not yet
    // set up blocks playback.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      // Prepare the intent to play the audio.
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
      // Once the play intent is sent, trackTitleView is cleared so the next updatePlayerStatus
      // rereads the now-playing text, since it only sets the title when that field is null.
      startService(playIntent);

      // Clear the title so that a new value gets displayed (assuming we get it).
      trackTitleView = null;

      // Bind to the service if necessary.
      if (!serviceBound) {
        // If the service is not bound yet, binding is done with the play intent; the controls
        // update later in onServiceConnected.
        serviceBinding = true;
        bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerStatus();
      }
    }
  }

  private void refreshPlaylist() {
    // Rebuilds the playlist by asking the manager to expand the resource arrays and save the
    // result; PLAYLIST_EXPANDED then delivers the new playlist.
    Intent saveIntent = new Intent("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio52291_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio52291/radio_playlist_146358_130378_52291";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Playlist newPlaylist = expander.build();
    // The freshly built playlist is handed to the manager through setCurrentPlaylist before the
    // EXPAND request is started.
    Radio52291_PlaylistManager.setCurrentPlaylist(newPlaylist);

    saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52291_track_files);
    saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52291_track_titles);
    saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52291_track_descriptions);
    saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52291_track_types);
    saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio52291_playlist.json");
    saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(saveIntent);

    // The spinner stays until the expanded or error broadcast hides it.
    showRefreshButton();
  }

  private void savePlaylist() {
    // The playlist is passed through setCurrentPlaylist before the SAVE request is started, in
    // that order.
    Intent saveIntent = new Intent("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.action.SAVE", null, this, Radio52291_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio52291_playlist.json");
    Radio52291_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void requestWriteSettings(int action, int position) {
    // The action and position are parked so onActivityResult can resume them after the settings
    // screen.
    pendingRequest = action;
    pendingType = position;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The system screen is opened for this package; request code 50 routes its result
                // to onActivityResult.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequest = -1;
                pendingType = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequest = -1;
            pendingType = -1;
          }
        });
  }

  private void updatePlayerStatus() {
    // Nothing changes unless the service is playing this playlist; a service busy with another
    // playlist leaves the controls as they are.
    if (audioService != null && isCurrentPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        // The title is read from the service only when no title view is cached, which playTrack
        // and onStop arrange by clearing it.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        // While playing, the one-second position updater is started; it stops on its own once
        // playback ends.
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.postDelayed(positionUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }

      updateControls(audioService.isPlaying());
    }
  }

  private void updateList() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once and afterwards only given the new playlist, so scroll state and
    // listeners survive reloads.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52291));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Restores the scroll position saved by savePosition under "listIndex", defaulting to the
      // top.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Java binds && before ||, so this plays when the service is stopped, or when it is paused
        // on a different playlist; a service playing, or paused on this playlist, is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // Without autoPlayFirst there is nothing to start, and the method returns before clearing
        // that flag.
        if (!autoPlayFirst) {
          return;
        }
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      autoPlayFirst = false;
    }
  }

  private void updateControls(boolean isPlaying) {
    // Pause is shown and play hidden only when the service is playing this playlist; in every
    // other case play is shown.
    boolean rightPlaylist = isPlaying && isCurrentPlaylist();

    // Handle play and pause.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (rightPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (rightPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void savePosition() {
    if (layoutManager != null) {
      // The first completely visible row is saved; -1, which occurs when no row is fully visible,
      // is stored as 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are stored before the activity can be
          // stopped.
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getPrefs() {
    // Repeat and shuffle modes go to this named preferences file, separate from the
    // activity-private preferences that hold the list position.
    return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The mode comes from the activity's playlist first, then from the service, and is SEQUENTIAL
    // when neither is available.
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private void setRingtone(int position, int type) {
    // Setting a sound needs mounted external storage, a playlist and a valid item; each failure is
    // reported with its own toast naming the sound type.
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem selection = null;
        if (playlist.isValidIndex(position)) {
          selection = playlist.getItem(position);
        }
        if (selection != null) {
          // Live streams cannot be used, and the ringtone type is refused on devices without
          // telephony; notification and alarm types do not need it.
          if (selection.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // SetRingtoneService receives the item, the playlist folder to resolve its path, and
            // the RingtoneManager type.
            Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", selection);
            setIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
            startService(setIntent);
          }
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

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
    // The mode goes to the service and the playlist, which may be the same object, and is
    // persisted as the enum name under "REPEAT_MODE".
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // Persist the mode.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Options-menu callers pass null text, so only the repeat button shows a toast.
    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
    // Both the activity's playlist and the service's are updated, since they may be different
    // objects, and the mode name is persisted under "PLAYLIST_MODE".
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    // Persist the mode.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (text != null && text.length() > 0) {
      showToast(text);
    }
  }

  private void setTimeText(String text) {
    // The time view is looked up lazily and cached; if the layout has none the text is dropped.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // The text is remembered even when no view is found, so it can be saved and shown later.
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // The same click listener serves both buttons and tells them apart by the which argument;
    // dismissing without a button goes to the cancel listener.
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  private void showRefreshButton() {
    // With the menu item available the spinner is shown now; otherwise refreshInProgress records
    // the request for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }

  // The track info helpers' steps ($16, $17), as showTrackInfo does them.
  void clearTrackInfoTask() {
    trackInfoTask = null;
  }

  void clearGettingTrackInfoItem() {
    gettingTrackInfoItem = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Receives the lookup result, clears the lookup state and posts the display to the UI thread,
   * where the progress dialog is replaced by dialog 2.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Removing dialog 3 rather than dismissing it makes the next lookup create and prepare a
          // fresh dialog, which starts a new task.
          removeDialog(3);

          // StreamInfo.empty() marks no stream metadata, and then only the item title is shown
          // with no stream section.
          if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // With stream title "Live Song" the dialog title becomes the item title, two line
            // separators, then "Live Song"; an empty stream title leaves the item title alone.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                ? item.title + newline + newline + streamInfo.getSongTitle() : item.title;

            // A non-zero status reads as online; listener counts, peak, maximum and bitrate
            // follow, each on its own line.
            String online = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline;
            String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline;
            String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline;
            String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
            trackInfoShoutcast = online + newline +
                listeners +
                peakListeners +
                maxListeners +
                bitrate;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked so those sections are hidden, and the description
          // comes from the playlist item.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          differsFromLastBad(item.uri);
        }
      });
    }
  }

  private void showToast(String text) {
    // Empty or null text shows nothing.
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

  private void startBlinking() {
    // Starting the blink timer leaves the time view toggling until stopBlinking runs.
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopBlinking() {
    // Stopping also forces the time view visible, since the blink may have left it hidden; without
    // a time view the timer is not stopped.
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void resetPosition() {
    // Puts the seek bar and time text back to zero after playback stops.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  // Hands the new playlist to the audio service, keeping the service's current track if it still matches.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With a service but no service playlist, the new playlist is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service playlist does not match the activity's playlist and is not the same
        // playlist as the new one either, the service keeps its own playlist and nothing is
        // changed.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int servicePosition = servicePlaylist.getCurrentIndex();
          // If the service's index is -1 or no longer points at its current item, the current item
          // is looked up in the new list by item, then by URI. For example, with the service on
          // "b.mp3" and that file at index 2 of the new list, the new list's current index becomes
          // 2.
          if (servicePosition == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              servicePosition = newPlaylist.indexOf(currentItem);
              if (servicePosition == -1) {
                servicePosition = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              servicePosition = -1;
            }
          }
          if (newPlaylist.isValidIndex(servicePosition)) {
            newPlaylist.setCurrentIndex(servicePosition);
          }
        }
        // The new playlist takes the service's playback state so the list shows what the service
        // is doing.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private void startSetRingtone(int action, int position) {
    // The action and position are parked first because the permission dialogs and callbacks
    // complete asynchronously.
    pendingRequest = action;
    pendingType = position;

    // Without storage permission, a rationale dialog is shown when Android suggests one, otherwise
    // the permission is requested at once; either way onRequestPermissionsResult finishes the job.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The pending action doubles as the permission request code, which
                    // onRequestPermissionsResult maps to a sound type.
                    ActivityCompat.requestPermissions(Radio52291.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequest = -1;
                    pendingType = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingType = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
      }
    } else {
      // With permission already held, the action is mapped to its RingtoneManager type and carried
      // out now, and the pending pair is cleared.
      switch (action) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequest = -1;
      pendingType = -1;
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // A loaded playlist replaces the current one but keeps the repeat and shuffle modes in
      // effect before the load; it is then shared with the service, shown, saved back and used to
      // refresh the controls.
      if ("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // This check runs against the old playlist before it is replaced, so a service that was on
        // the old list, or had none, is handed the new one.
        boolean rightPlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio52291_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          // Apply the current repeat and shuffle modes to the loaded playlist.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          updateList();

          // Save the loaded playlist.
          savePlaylist();

          // If we had the same playlist before, restore it now.
          if (rightPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Immediately update the seek bar, if necessary.
          updatePlayerStatus();
          // A service paused on this playlist is shown with the blinking time, as after a fresh
          // connection.
          if (audioService != null && isCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When the cache file cannot be loaded, the playlist is rebuilt by expansion instead.
        refreshPlaylist();
      } else if ("com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Expansion is handled like a load but without saving here, since the expand request asked
        // the manager to save; the spinner is hidden whether or not a playlist arrived.
        boolean rightPlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Radio52291_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          updateList();

          // If we had the same playlist before, restore it now.
          if (rightPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Hide the progress indicator.
        hideRefreshButton();
      } else if (!"com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev130378.app146358.Radio52291.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
        // IllegalArgumentException for any other name; only an expanding error changes the screen,
        // by hiding the spinner.
        String statusStr = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status =
              PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshButton();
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reflects AudioService broadcasts in the controls, but only while the service is playing this
   * activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore updates for other playlists.
      if (!isCurrentPlaylist()) {
        // Broadcasts about another playlist are dropped so this screen does not show that
        // playlist's state.
        return;
      }

      if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);

        // The STATE extra must name a PlaybackState constant; valueOf throws for a null or unknown
        // name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the new title and the pause button and zeroes the position before any
          // audio plays.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // On stop the position resets and a real track title is blanked, while the no_track text
          // is kept.
          case Stopped:
            resetPosition();
            updateControls(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing restarts the position updater through updatePlayerStatus and ends any
          // blinking.
          case Playing:
            updatePlayerStatus();
            updateControls(true);
            stopBlinking();
            break;
          // Paused shows play again and blinks the elapsed time as the paused cue.
          case Paused:
            updateControls(false);
            startBlinking();
            break;
          default:
            break;
        }

        // The list is redrawn after each state change so row indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
        // A seek position missing from the intent counts as 0.
        final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
        if (seekBar != null) {
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty now-playing text becomes no_track; a non-empty one is blanked while the service
        // is stopped and a real title is already shown.
        String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
        if (nowPlaying != null && nowPlaying.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
        } else {
          nowPlaying = getString(R.string.no_track);
        }

        setTrackTitle(nowPlaying);
      } else if (!"com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
        // Errors replace the title with the service's message; a null message leaves the title as
        // it was.
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Brings the cache states of the playlist items in line with the files and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * The activity whose playlist, services and list this task reads and updates; it must be set
     * before the task is run.
     */
    Radio52291 owner;

    /**
     * Walks the playlist off the UI thread and corrects each tracked item's cache record against
     * the files on disk and, with a bound player, against what is playing; it returns whether
     * anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = owner.playlist;
      boolean changed = false;
      if (currentPlaylist != null && owner.audioCacheService != null) {
        // NetworkState.isAvailable gates the file checks and NetworkState.isWifiConnected gates
        // starting queued downloads.
        boolean storageAvailable = NetworkState.isAvailable();
        boolean downloadAllowed = NetworkState.isWifiConnected();
        if (owner.audioService != null) {
          boolean rightPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in for the current
          // item so no row is treated as current.
          AudioItem currentItem = rightPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = owner.playlist.getItem(index);
            if (audioItem != null) {
              String path = audioItem.uri;
              boolean isCurrent = audioItem.matches(currentItem);
              if (owner.audioCacheService.isTracked(path)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                // A record marked downloaded whose file cannot be confirmed loses the flag.
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && owner.cachedFileExists(path))) {
                    owner.audioCacheService.setDownloaded(path, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED state without the flag is repaired: the flag is set if the file
                  // exists, otherwise the state drops to NONE.
                  if (storageAvailable && owner.cachedFileExists(path)) {
                    owner.audioCacheService.setDownloaded(path, true);
                  } else {
                    owner.audioCacheService.updateStatus(path, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only on Wi-Fi and only if downloadable and not
                // live; a PLAYING or STREAMING record for any other item is moved to STOPPED.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    owner.audioCacheService.startDownload(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!rightPlaylist || !isCurrent)) {
                  owner.audioCacheService.updateStatus(path, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's record mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED when paused; in any other state the item is skipped without a change.
              if (rightPlaylist && isCurrent) {
                CacheItem.CacheState newState;
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                owner.audioCacheService.updateStatus(path, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a bound player only the downloaded flags are reconciled with the files, and
          // playback states are left alone.
          int count = owner.playlist.size();
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = owner.playlist.getItem(index);
            if (audioItem != null) {
              String path = audioItem.uri;
              if (owner.audioCacheService.isTracked(path)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                if (cacheItem.downloaded) {
                  if (storageAvailable && owner.cachedFileExists(path)) {
                    continue;
                  }
                  owner.audioCacheService.setDownloaded(path, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && owner.cachedFileExists(path)) {
                    owner.audioCacheService.setDownloaded(path, true);
                  } else {
                    owner.audioCacheService.updateStatus(path, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // Boxed so onPostExecute can read it back from the untyped AsyncTask result.
      return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
