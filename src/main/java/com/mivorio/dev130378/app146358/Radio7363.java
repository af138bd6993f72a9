/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, with
 * per-track context actions for track info, sharing, and setting a track as ringtone, notification
 * or alarm sound. The playlist is loaded from a saved JSON file, expanded from resource arrays, or
 * saved, all by sending intents to Radio7363_PlaylistManager. The manager's answers come back as
 * local broadcasts to PlaylistManagerReceiver, which installs the new list, hands it to the
 * service and redraws the rows. Playback changes reach the screen through AudioServiceReceiver,
 * the service connection and a progress runnable that ticks once a second. onStart binds the
 * service and registers the receivers and onStop undoes both, so those updates only arrive in
 * between. Track info is fetched by background tasks behind progress dialog 3 and then shown in
 * dialog 2.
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

public class Radio7363 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * -1 means not yet set. onCreate fills it from AppResources.getThemeId, and it is later passed
    * to AppResources.getAppName when the share text falls back to the app name.
    */
   int accentColor = -1;
   /**
    * The three sound flags and shareAllowed gate both the entries added in onCreateItemContextMenu
    * and the matching handlers in onContextItemSelected, so a disabled action is refused even if
    * its menu group arrives. With the values assigned here, only share and track info are offered.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareVisible = true;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
    * expandable and is carried across recreation under "NeedRefreshAction".
    */
   private boolean refreshNeeded;
   /**
    * Remembers that the refresh spinner should show while the refresh menu item does not exist
    * yet; onCreateOptionsMenu applies it once the item is found.
    */
   private boolean progressWanted;
   private boolean playlistExpandable;
   /**
    * Request code (1, 2 or 3) and track index of a sound assignment that is waiting on the storage
    * permission prompt or the write-settings screen. -1 in either means nothing is pending, and
    * every outcome resets both.
    */
   private int pendingRequest = -1;
   private int pendingTrackIndex = -1;
   private boolean retainingInstance;
   /**
    * One-shot auto-play requests: autoPlayTrack comes from the launching intent's "AutoPlayTrack"
    * extra on a fresh start, and autoPlayPending asks for track 0. Whichever of refreshList or the
    * service connection first sees them with both a playlist and a service consumes them.
    */
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;
   private static boolean defaultAllowed = true;
   private int toolbarColor;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private TextView trackTitleView;
   private View trackInfoView;
   private TextView timeCurrentView;
   /**
    * Visibility phase of the blinking elapsed-time label. Each blinker tick shows the label when
    * this is true and hides it when false, then flips it.
    */
   private boolean progressBlinkState = false;
   private CacheSyncTask cacheSyncTask;
   /**
    * Display rotation recorded at the end of onCreate.
    */
   private int lastRotation = -1;
   private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
   private PlayerType playerType = PlayerType.STREAM;
   private AudioCacheService audioCacheService;
   private boolean cacheBound;
   private PlaylistLoadTask cacheClient;
   private Playlist playlist;
   private SeekBar seekBar;
   int trackInfoScrollY;
   private int themeColorValue = -536870913;
   private int selectedColorValue = -536870913;
   /**
    * Text shown by the track info dialog (id 2). fillTrackInfo or the TrackInfoListener fill these
    * before showDialog(2), and onPrepareDialog reads them. onSaveInstanceState and onCreate carry
    * them so the dialog can be rebuilt after recreation.
    */
   String trackTitle;
   String trackAlbum;
   String trackArtist;
   String trackYear;
   String trackShoutcast;
   String trackDescription;
   private Toast toast = null;
   /**
    * serviceBinding marks a bindService call in flight, so onStart and playTrack do not bind
    * twice. serviceBound is set once onServiceConnected runs and cleared on disconnect or in
    * onStop.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private LocalBroadcastManager broadcastManager;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Item whose info is being fetched behind progress dialog 3. It is non-null while a lookup is
    * pending and is saved as a parcelable, so a recreated activity knows a lookup was under way.
    */
   AudioItem trackInfoItem;
   private final Handler mainHandler = new Handler();
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;

   /**
    * Last text passed to setTrackTitle. The receivers compare it with the no_track string before
    * blanking the title, and onCreate writes it back into the title view after recreation.
    */
   private String statusText;
   boolean showingTrackInfo;
   TrackInfoTask infoTask;
   /**
    * URI of the last stream whose info lookup failed with code -1 or -3. isNewHtml refuses to
    * fetch that URI again, so such a stream goes straight to empty info; the value is persisted
    * under "LastBad7Html".
    */
   volatile String lastBadHtml;

   /**
    * Builds the share text for one item: the title followed by album, artist and year in
    * parentheses, joined by ", " and skipping empty parts. For title "Song", an empty album,
    * artist "Band" and year "1999" the text is "Song (Band, 1999)". A remote item gets its URI
    * appended after a space, and an item without a title uses its URI alone. The result is always
    * wrapped in the listening_to string, even when the item is null.
    */
   private String describeTrack(AudioItem item) {
      String text = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
               String info = title + " (";
               if (hasAlbum) {
                  info = info + album;
                  if (hasArtist) {
                     info = info + ", " + artist;
                  }
                  if (hasYear) {
                     info = info + ", " + year;
                  }
               } else if (hasArtist) {
                  info = info + artist;
                  if (hasYear) {
                     info = info + ", " + year;
                  }
               } else if (hasYear) {
                  info = info + year;
               }
               title = info + ")";
            }
            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         }
         else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               text = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, text);
   }

   /**
    * First step of assigning a track as a sound; the request and index are stored first so the
    * dialog callbacks and onRequestPermissionsResult can finish the job. Without the storage
    * permission it either shows a rationale, whose OK button requests the permission using
    * pendingRequest as the code, or requests it directly; the answer then arrives in
    * onRequestPermissionsResult. With the permission, it maps the request code to a sound type
    * right away: 1 to 1, 2 to 2, and 3 to 4, the values soundTypeName accepts.
    */
   private void setSoundWithPermission(int requestCode, int trackIndex) {
      pendingRequest = requestCode;
      pendingTrackIndex = trackIndex;
      // Result 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
      // missing.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int action) {
                  switch (action) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Radio7363.this,
                              new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequest = -1;
                        pendingTrackIndex = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialogInterface) {
                  pendingRequest = -1;
                  pendingTrackIndex = -1;
               }
            });
            return;
         }
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }
      switch (requestCode) {
         case 1:
            setAsSound(trackIndex, 1);
            break;
         case 2:
            setAsSound(trackIndex, 2);
            break;
         case 3:
            setAsSound(trackIndex, 4);
            break;
         default:
            break;
      }
      // Cleared here only on the granted path; the other paths clear them in the dialog callbacks
      // or in onRequestPermissionsResult.
      pendingRequest = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Asks the playlist manager service to load the saved list file, passing the maximum acceptable
    * age in milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
    * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
    */
   private void loadPlaylist(long maxAge) {
      Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.action.LOAD", null, this, Radio7363_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7363_playlist.json");
      intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Final step of every stream lookup. The lookup state is dropped at once, while the dialog work
    * is posted to mainHandler so it runs on the UI thread whichever thread delivered the result.
    * That work removes the progress dialog, fills the text fields, resets the scroll and shows
    * dialog 2.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo info) {
      infoTask = null;
      trackInfoItem = null;
      if (mainHandler != null) {
         mainHandler.post(new Runnable() {
            public void run() {
               removeDialog(3);
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Fills the dialog fields for a stream. When real stream info exists, the song title goes under
    * the station title after two line breaks, and the stream section lists online status, current
    * and unique listeners, peak, maximum and bitrate, one per line. Otherwise only the item title
    * is used and the stream section stays empty. Artist, album and year are blanked, so
    * onPrepareDialog hides those rows.
    */
   private void fillTrackInfo(AudioItem item, StreamInfo info) {
      String shoutcast;
      if (info != null && info != StreamInfo.empty()) {
         String lineBreak = System.getProperty("line.separator");
         trackTitle = info.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getSongTitle() : item.title;
         shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
         shoutcast = shoutcast + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
         shoutcast = shoutcast + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners);
         shoutcast = shoutcast + lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners);
         shoutcast = shoutcast + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
      } else {
         trackTitle = item.title;
         shoutcast = "";
      }
      trackShoutcast = shoutcast;
      trackArtist = "";
      trackAlbum = "";
      trackYear = "";
      trackDescription = item.description;
   }

   /**
    * Applies a shuffle mode to both the activity's list and the service's list, and commits its
    * name under "PLAYLIST_MODE". displayText is shown as a toast unless it is null or empty; the
    * options menu passes null, so its changes are silent.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String displayText) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }
      if (displayText != null && displayText.length() > 0) {
         showToast(displayText);
      }
   }

   /**
    * Same pattern as setPlaylistMode, for repeat. The service gets the mode through setRepeatMode,
    * the activity's list gets it directly, and its name is committed under "REPEAT_MODE".
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }
      if (displayText != null && displayText.length() > 0) {
         showToast(displayText);
      }
   }

   /**
    * One listener serves both buttons, so callers tell OK from Cancel by BUTTON_POSITIVE or
    * BUTTON_NEGATIVE. Dismissing by back or an outside touch goes to cancelListener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Swaps the play and pause buttons. Pause is visible only when refresh is true and the service
    * holds this activity's playlist; otherwise play is visible. So while the service plays some
    * other list, this screen still shows play.
    */
   private void updateControls(boolean refresh) {
      boolean isPlaying = refresh && isPlaylistPlaying();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * True only with a bound cache service and a non-empty path whose local cache file exists on
    * disk.
    */
   private boolean isCachedFilePresent(String path) {
      return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getLocalPath(path)).exists();
   }

   /**
    * True for any non-null URI other than the last one that failed permanently; with no failure
    * recorded, every non-null URI counts as new.
    */
   private boolean isNewHtml(String badHtml) {
      return badHtml != null && !badHtml.equals(lastBadHtml);
   }

   /**
    * Used by the track info helpers: drops the finished lookup, as showTrackInfo does.
    */
   void resetTrackInfo() {
      infoTask = null;
      trackInfoItem = null;
   }

   /**
    * Used by the track info helpers: a new info dialog always opens scrolled to the top.
    */
   void prepareTrackInfoDialog() {
      trackInfoScrollY = 0;
   }

   /**
    * Used by the track info helpers. onPrepareDialog fills the dialog's views from the track
    * fields when dialog 2 is shown, so nothing is left to do here.
    */
   void updateTrackInfoViews() {
   }

   /**
    * Alternative first step when the app may not modify system settings. After OK, the system
    * write-settings screen for this package opens with request code 50, and onActivityResult picks
    * up the stored request; Cancel or back drops it.
    */
   private void showWriteSettingsRationale(int requestCode, int trackIndex) {
      pendingRequest = requestCode;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int action) {
            switch (action) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
                  startActivityForResult(intent, 50);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequest = -1;
                  pendingTrackIndex = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         public void onCancel(DialogInterface dialogInterface) {
            pendingRequest = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Hands newPlaylist to the service while keeping the service's place in it. When the service's
    * list does not match the activity's but has the same identity as newPlaylist, the current
    * index is carried over; when it is a different list, nothing is handed over at all. When the
    * service has no list, newPlaylist is installed as is.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's own index is kept only if it still points at the item the service
               // is playing; otherwise that item is looked up in the new list, first as an item
               // and then by URI. Example: the service is at index 4 but is playing item X, which
               // sits at 6 in the new list, so the index becomes 6. An index of -1 or out of range
               // leaves the new list's cursor alone.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * One Toast is created lazily and reused, so a new message replaces the one on screen instead
    * of queueing behind it; null or empty text shows nothing.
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
    * Tints the control icons and the title and time text. A colorValue of -1 means the text color
    * is derived from the toolbar theme attribute; if the theme has none, the previous
    * themeColorValue stays. selectedColorValue starts equal to that color and is replaced by the
    * theme's accent color when a toolbar theme exists.
    */
   private void applyTheme(int colorValue) {
      if (colorValue == -1) {
         int toolbar_theme = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app146358.R.attr.toolbar_theme);
         if (toolbar_theme != 0) {
            colorValue = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            themeColorValue = colorValue;
         }
      }
      else {
         themeColorValue = colorValue;
      }
      selectedColorValue = themeColorValue;
      int theme = ThemeUtils.getThemeResId(this, com.mivorio.dev130378.app146358.R.attr.toolbar_theme);
      if (theme != 0) {
         selectedColorValue = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColorValue);
      }
      ImageView playImage = (ImageView) findViewById(com.mivorio.dev130378.app146358.R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseImage = (ImageView) findViewById(com.mivorio.dev130378.app146358.R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
      }
      TextView titleText = (TextView) findViewById(com.mivorio.dev130378.app146358.R.id.track_title);
      if (titleText != null) {
         titleText.setTextColor(themeColorValue);
      }
      TextView progressText = (TextView) findViewById(com.mivorio.dev130378.app146358.R.id.time_current);
      if (progressText != null) {
         progressText.setTextColor(themeColorValue);
      }
      ImageView stopImage = (ImageView) findViewById(com.mivorio.dev130378.app146358.R.id.stop);
      if (stopImage != null) {
         stopImage.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Last step of a sound assignment, run once permissions are in place. It needs mounted external
    * storage, a playlist, a valid index and a track that is not a live stream; a ringtone also
    * needs a device with a phone radio. Each failed check shows a long toast and stops. Otherwise
    * SetRingtoneService is started with the item, the playlist folder and the sound type.
    */
   private void setAsSound(int trackIndex, int soundType) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (playlist == null) {
            Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_no_playlist, 1).show();
            return;
         }
         AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
         if (item != null) {
            if (item.type.isLiveStream()) {
               Toast.makeText(this, getString(com.mivorio.dev130378.app146358.R.string.unable_to_set_live_stream, soundTypeName(soundType)), 1).show();
               return;
            }
            // isNonGsmPhone is true when the device reports a phone type, so a ringtone is refused
            // on devices without telephony; notification and alarm sounds skip this check.
            if (!isNonGsmPhone() && soundType == 1) {
               Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.unable_to_set_ringtone_on_wifi, 1).show();
               return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(intent);
            return;
         }
         Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_could_not_get_selected_item, 1).show();
         return;
      }
      Toast.makeText(this, getString(com.mivorio.dev130378.app146358.R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), 1).show();
   }

   private void setCurrentTimeText(String timeText) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(com.mivorio.dev130378.app146358.R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(timeText);
      }
   }

   /**
    * Starts playback of one row. The list's cursor moves first, and the item is then read through
    * the adapter; nothing happens without both that item and a service. The list goes to the
    * service before the play intent carries the index. When the service is not yet bound, the same
    * intent is used to bind, and the UI refresh waits for onServiceConnected.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }
      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(trackIndex);
      }
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // refreshPlaybackUi only writes the title when this cached view is null, so dropping it
         // forces the new track's title onto the screen.
         trackTitleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, 1);
            return;
         }
         refreshPlaybackUi();
      }
   }

   /**
    * Records the text in statusText before touching the view, so the value is kept even when the
    * view is not found, and it is saved with the instance state.
    */
   private void setTrackTitle(String titleText) {
      statusText = titleText;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(com.mivorio.dev130378.app146358.R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(titleText);
      }
   }

   /**
    * Maps the sound type codes used by setAsSound to their display names: 1 is ringtone, 2 is
    * notification sound and 4 is alarm sound. Any other code throws IllegalArgumentException.
    */
   private String soundTypeName(int type) {
      int title;
      switch (type) {
         case 1:
            title = R.string.ringtone;
            break;
         case 2:
            title = R.string.notification_sound;
            break;
         case 4:
            title = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return this.getString(title);
   }

   private static String analyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Rebuilds the list from the resource arrays. An empty list descriptor, with repeat off and the
    * current shuffle mode, is registered as the manager's current playlist. The manager is then
    * asked to expand it from the file, title, description and type arrays and to save the result
    * to the list file. The answer arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and the
    * refresh spinner shows meanwhile.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio7363_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio7363/radio_playlist_146358_130378_7363";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = this.getClass().getName();
      Radio7363_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev130378.app146358.R.array.Radio7363_track_files);
      intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev130378.app146358.R.array.Radio7363_track_titles);
      intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev130378.app146358.R.array.Radio7363_track_descriptions);
      intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev130378.app146358.R.array.Radio7363_track_types);
      intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7363_playlist.json");
      intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      updateRefreshMenu();
   }

   /**
    * The list travels to the manager through its static current-playlist slot, not in the intent,
    * so it is set before the save request goes out.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.action.SAVE", null, this, Radio7363_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7363_playlist.json");
      Radio7363_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Shows the current playlist, creating the adapter on first use and otherwise swapping its
    * list, then scrolls to the row saved by savePlaybackState (0 when none). It then consumes any
    * pending auto-play, but only when there is both a playlist and a service.
    */
   void refreshList() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev130378.app146358.R.layout.audio_list_row_radio7363));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Reads as stopped OR (paused AND on another list). Auto-play starts when the service
            // is stopped or paused on a different list; a service paused on this same list is left
            // paused. autoPlayTrack is cleared either way.
            if (audioService.isStopped() || audioService.isPaused() && !sameList) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else {
            // With no explicit track, auto-play falls back to track 0 only when it was requested;
            // otherwise the method returns with autoPlayPending unchanged.
            if (!autoPlayPending) {
               return;
            }
            boolean sameList2 = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !sameList2) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", 0);
   }

   /**
    * Shuffle mode sources in order of preference: the activity's list, then the service, then
    * SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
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
    * Persists, in the activity's private preferences, the first fully visible row together with
    * the list's player state and current index. refreshList reads "listIndex" back the next time
    * the list is shown.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 comes back when no row is fully visible, for example with an empty list, so 0 is
         // stored instead.
         if (listIndex == -1) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(0);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
    * True whenever the service holds a list with the same identity as the activity's, whatever the
    * playback state; every receiver update and the button swap are gated on it.
    */
   private boolean isPlaylistPlaying() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /**
    * Stops the blinker and forces the label visible, since the blinker may have stopped on an
    * invisible phase.
    */
   private void stopProgressBlink() {
      if (progressBlinker != null && timeCurrentView != null) {
         progressBlinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Before API 23 there is no runtime permission for system settings, so writing is assumed to be
    * allowed.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
   }

   /**
    * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony service is treated as a phone too.
    */
   private boolean isNonGsmPhone() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * Shows the refresh spinner by replacing the refresh item's action view with the progress
    * layout. If the menu item does not exist yet, the wish is stored in progressWanted, and
    * onCreateOptionsMenu calls this again once the item exists.
    */
   private void updateRefreshMenu() {
      boolean progress;
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
         progress = false;
      }
      else {
         progress = true;
      }
      progressWanted = progress;
   }

   /**
    * Puts the seek bar and the elapsed time back to zero, looking up the seek bar if it is not
    * cached.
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
    * Removes the spinner and clears the stored wish, so a later menu rebuild does not bring it
    * back.
    */
   private void hideRefreshProgress() {
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, null);
      }
      progressWanted = false;
   }

   /**
    * Brings the title, elapsed time and buttons in line with the service, but only when it holds
    * this activity's list. A position of -1 shows as "0:00". While playing, progressUpdater is
    * scheduled one second out and keeps itself going from there.
    */
   private void refreshPlaybackUi() {
      if (audioService != null && isPlaylistPlaying()) {
         if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int duration = audioService.getPosition();
            String timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
            setCurrentTimeText(timeText);
            if (audioService.isPlaying() && timeCurrentView != null) {
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
         else {
            setCurrentTimeText("0:00");
         }
         updateControls(audioService.isPlaying());
      }
   }

   private void startProgressBlink() {
      if (progressBlinker != null) {
         progressBlinker.start();
      }
   }

   // Toggles the elapsed time label while playback is paused.
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
      public void run() {
         if (timeCurrentView != null) {
            if (progressBlinkState) {
               timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // The blinker is started by the Paused state and stopped by Preparing, Stopped and
            // Playing, all through the receiver and the service connection.
            progressBlinkState = !progressBlinkState;
         }
      }
   });

   /**
    * One-second tick while playing. It reads the service position into the seek bar (when present)
    * and the time label, and reposts itself only while the service still plays, so it stops by
    * itself on pause or stop. A position of -1 shows as "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               int position = audioService.getPosition();
               if (position != -1) {
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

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
    * Receives the audio service's local broadcasts. Everything is ignored unless the service holds
    * this activity's list, so broadcasts about another list leave this screen untouched.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context receiverContext, Intent intent) {
         String action = intent.getAction();
         if (!isPlaylistPlaying()) {
            return;
         }
         if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
            // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
            // missing or unknown name.
            AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE"));
            intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
            // Preparing shows pause and a zeroed clock under the new title. Stopped resets the
            // clock and shows play, blanking the title unless it already reads no_track. Playing
            // refreshes everything from the service. Paused shows play and starts the blinking
            // clock.
            switch (newState) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updateControls(true);
                  stopProgressBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Stopped:
                  resetProgress();
                  updateControls(false);
                  stopProgressBlink();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  refreshPlaybackUi();
                  updateControls(true);
                  stopProgressBlink();
                  break;
               case Paused:
                  updateControls(false);
                  startProgressBlink();
                  break;
               default:
                  break;
            }
            // After any state change all rows are redrawn, so the row indicators follow the
            // playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }
         // The seek position extra defaults to 0 when missing; the seek bar is updated only if it
         // has already been looked up.
         if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int sd = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
               seekBar.setProgress(sd);
               setCurrentTimeText(TimeFormatter.format(sd));
               return;
            }
            int tt = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(tt));
            return;
         }
         // Empty or missing text becomes no_track. A non-empty text is blanked when the service is
         // stopped and the title does not already read no_track, matching what the Stopped state
         // does.
         if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
            if (text != null && text.length() != 0) {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            }
            else {
               text = getString(R.string.no_track);
            }
            setTrackTitle(text);
            return;
         }
         // Only the ERROR action changes anything here: its message, when present, replaces the
         // title.
         if (!"com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
            String mess = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
            if (mess != null) {
               setTrackTitle(mess);
            }
         }
      }
   }

   /**
    * Links the service to the activity. After the service reference is taken from the binder, the
    * playback UI is refreshed, and a paused service restarts the blinking clock. Then the two
    * lists are reconciled and any pending auto-play runs.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         refreshPlaybackUi();
         if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startProgressBlink();
         }

         // If the service already holds a non-empty list with the same identity, the activity
         // adopts the service's object, so both share one cursor and state. If the service has no
         // list or an empty one, it gets the activity's list. A different non-empty list is left
         // alone.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            // An explicit track wins over the generic request, and both flags are cleared once
            // either one plays.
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

      public void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   /**
    * On connecting to the cache service, it selects the cache file and merges this screen's cache
    * file into it. Disconnecting clears the bound flag and cacheClient.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className, IBinder service) {
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.mergeCache("Radio7363_cache.dat");
      }

      public void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         cacheClient = null;
      }
   };

   /**
    * Handles playlist load, save and expand broadcasts from the playlist manager service.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean updateService = false;
         if ("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // updateService is decided before the list is replaced, so it compares the service's
            // list with the previous one: the service follows only if it had no list or was on
            // that same list.
            if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               updateService = true;
            }
            // Repeat and shuffle are read before the swap, so they carry over from the previous
            // list.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist playlist2 = Radio7363_PlaylistManager.getCurrentPlaylist();
            if (playlist2 != null) {
               playlist = playlist2;
               // Repeat is kept from the previous list and shuffle is taken from getPlaylistMode on
               // every load, whatever the stored list carried.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Order: sync with the service while keeping its position, redraw, save the new
               // list, push it to the service if the service was following this list, and finally
               // refresh the controls and the blinking clock.
               syncServicePlaylist(playlist);
               refreshList();
               savePlaylist();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               refreshPlaybackUi();
               if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startProgressBlink();
               }
            }
            return;
         }
         // When there is no usable saved list, the screen rebuilds it from the resources.
         if ("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
            return;
         }
         // Same as PLAYLIST_LOADED, except that the result is not saved here and the spinner is
         // removed even when the manager offers no list.
         if ("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
               updateService = true;
            }
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist playlist2 = Radio7363_PlaylistManager.getCurrentPlaylist();
            if (playlist2 != null) {
               playlist = playlist2;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               if (updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            hideRefreshProgress();
            return;
         }
         // Only the ERROR action is handled. Its STATUS extra must name a PlaylistStatus constant,
         // and only ERROR_EXPANDING removes the spinner.
         if (!"com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
            if (statusText != null) {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
               switch (playlistStatus) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshProgress();
                     return;
                  default:
                     return;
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
    * Builds a row's context menu. The item id carries the track index and the group id the action,
    * which onContextItemSelected reads: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
    * share. The ringtone entry also needs a phone radio. Nothing is added for an invalid index,
    * and a null item gets the generic title and no info entry.
    */
   @Override
   public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, com.mivorio.dev130378.app146358.R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(com.mivorio.dev130378.app146358.R.string.audio_context_menu_title);
         }
         if (ringtoneAllowed && isNonGsmPhone()) {
            menu.add(1, index, 0, com.mivorio.dev130378.app146358.R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(2, index, 0, com.mivorio.dev130378.app146358.R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, index, 0, com.mivorio.dev130378.app146358.R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(4, index, 0, com.mivorio.dev130378.app146358.R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Routes the control buttons. Play hands the list to the service and starts the list's current
    * index, or 0 without a list. Pause and stop only send the matching action to a connected
    * service.
    */
   @Override
   public void onClick(final View view) {
      if (view != null) {
         int id = view.getId();
         if (id == com.mivorio.dev130378.app146358.R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
               startService(intent);
               analyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == com.mivorio.dev130378.app146358.R.id.pause) {
            if (audioService != null) {
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == com.mivorio.dev130378.app146358.R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         else if (id == com.mivorio.dev130378.app146358.R.id.prev) {
            // Previous and next move the service when it holds this list. Otherwise they only move
            // the list's own cursor and redraw the rows, without starting playback; without a list
            // they show a toast.
            if (isPlaylistPlaying()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_no_playlist, 1).show();
            }
         }
         else if (id == com.mivorio.dev130378.app146358.R.id.next) {
            if (isPlaylistPlaying()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
               playlist.next(Playlist.AdvanceMode.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         }
         else if (id == com.mivorio.dev130378.app146358.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a toast.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else  {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == com.mivorio.dev130378.app146358.R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, ONE_TRACK
            // becomes ALL_TRACKS with the "repeating all songs" toast. Without a list the cycle
            // starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev130378.app146358.R.string.repeating_current_song));
                  break;
   
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev130378.app146358.R.string.repeating_all_songs));
                  break;
   
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev130378.app146358.R.string.repeat_is_off));
                  break;

               default:
                  break;
            }
         }
      }
   }

   @Override
   public void onItemClick(final int index) {
      // Negative indices are ignored; any other tapped row starts playing.
      if (index < 0) { return; }
      playTrack(index);
      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Reads the context action: the item id is the track index (-1 goes to super) and the group id
    * is the action. Groups 1 to 3 first need write-settings access and then the storage
    * permission; group 3 is the alarm and later becomes sound type 4.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int trackIndex = menuItem.getItemId();
      if (trackIndex == -1) {
         return super.onContextItemSelected(menuItem);
      }
      int groupId = menuItem.getGroupId();
      // An info lookup starts by storing the item and showing progress dialog 3. onPrepareDialog
      // launches the task, and its result replaces the progress dialog with dialog 2.
      if (groupId == 6) {
         if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
               item.type.isLiveStream();
               trackInfoItem = item;
               showDialog(3);
            }
         }
         return true;
      }
      switch (groupId) {
         case 1:
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  setSoundWithPermission(1, trackIndex);
               }
               else {
                  showWriteSettingsRationale(1, trackIndex);
               }
            }
            return true;

         case 2:
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  setSoundWithPermission(2, trackIndex);
               }
               else {
                  showWriteSettingsRationale(2, trackIndex);
               }
            }
            return true;

         case 3:
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  setSoundWithPermission(3, trackIndex);
               }
               else {
                  showWriteSettingsRationale(3, trackIndex);
               }
            }
            return true;

         // Shares describeTrack's text as plain text through ACTION_SEND. A missing playlist or
         // item shows a toast and sends nothing.
         case 4:
            if (shareAllowed) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     String text = describeTrack(item);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                     }
                     Intent shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", text);
                     intent = shareIntent;
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, 1).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
            return true;

         // Group 11 downloads a downloadable, non-live track and plays it when done. A play intent
         // with this track, player type 3 and the playlist id, plus a pending load intent for the
         // list file, are wrapped in PendingIntents and given to the cache service, either
         // directly or through a DOWNLOAD intent when it is not bound.
         case 11:
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  // Each PendingIntent gets a fresh request code from RequestCodes.next(), because
                  // PendingIntents that differ only in their extras are otherwise treated as the
                  // same.
                  int requestCode = RequestCodes.next();
                  Playlist songList = playlist;
                  String trackTitle = item.title;
                  Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
                  if (songList != null) {
                     playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", songList.id);
                  }
                  playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio7363_PlaylistManager.getPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", trackTitle);
                  }
                  Intent loadPlaylistIntent = Radio7363_PlaylistManager.createLoadIntent(this, "Radio7363_playlist.json");
                  playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true, playPendingIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", playPendingIntent);
                        this.startService(downloadIntent);
                     }
                     analyticsEventName();
                     getActivityTitleForAnalytics();
                     return true;
                  }
                  Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.error_unable_to_start_audio_service, 1).show();
                  return true;
               }
            }
            return true;

         // Group 12 only downloads, through the bound cache service or a DOWNLOAD intent with
         // auto-play off.
         case 12:
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.startDownload(item.uri);
                     return true;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
                  return true;
               }
            }
            return true;

         // Cancelling a download needs a bound cache service; without one, nothing happens.
         case 13:
            if (playlist != null && audioCacheService != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  audioCacheService.cancelDownload(item.uri);
               }
            }
            return true;

         // Groups 14 and 15 both play the track.
         case 14:
         case 15:
            playTrack(trackIndex);
            analyticsEventName();
            getActivityTitleForAnalytics();
            return true;

         // Pause (16) and stop (17) act only when the row is the service's current track on this
         // same list; otherwise they do nothing, but the selection is still consumed.
         case 16:
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;

         case 17:
            if (audioService != null && playlist != null
                  && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;

         // Group 18 restarts a track's progress. If it is the service's current track, the service
         // is reset too, and in either case the cache's stored progress goes to 0 when the cache
         // service is bound. The rows are redrawn only if something changed.
         case 18:
            if (audioService != null && playlist != null) {
               boolean changed = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.reset();
                  if (audioCacheService != null) {
                     audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                  }
                  changed = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            return true;

         // Group 19 deletes the cached file, through the bound cache service or otherwise through
         // a DELETE intent.
         case 19:
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCachedFile(item.uri);
                     return true;
                  }
                  Intent deleteIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
                  this.startService(deleteIntent);
               }
            }
            return true;

         default:
            return super.onContextItemSelected(menuItem);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used by showWriteSettingsRationale.
      if (requestCode == 50) {
         // Check settings again and pass on request, if permitted
         if (canWriteSettings()) {
            // The stored request resumes through setSoundWithPermission, which still checks the
            // storage permission before anything is set.
            if (pendingRequest != -1 && pendingTrackIndex != -1) {
               setSoundWithPermission(pendingRequest, pendingTrackIndex);
            }
         }
         else {
            pendingRequest = -1;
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
    * Sets up the screen. The controls are inflated into the stub, the buttons wired up, the list
    * created and any saved state restored; the launching intent's auto-play track is read only on
    * a fresh start. The playlist is then loaded or built, depending on whether the resources
    * describe an expandable list, unless the manager is already loading or expanding, in which
    * case its broadcast will deliver the list. Finally an ad is loaded and the theme applied.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      boolean playlistUnavailable = false;
      super.onCreate(savedInstanceState);
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio7363_activity_title);
      ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
      if (controls != null) {
         controls.setLayoutResource(R.layout.radio_controls);
         controls.setInflatedId(View.NO_ID);
         View csv = controls.inflate();
         if (csv == null) {
            controls.setVisibility(View.GONE);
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
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (accentColor == -1) {
         accentColor = AppResources.getThemeId(this);
      }
      // playlistUnavailable is set when the track info dialog was showing or a lookup was pending;
      // it later forces a fresh load.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         playlistUnavailable = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            playlistUnavailable = true;
         }
         trackTitle = savedInstanceState.getString("TrackInfoTitle");
         trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackArtist = savedInstanceState.getString("TrackInfoArtist");
         trackYear = savedInstanceState.getString("TrackInfoYear");
         trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      Intent activityIntent = getIntent();
      if (activityIntent != null) {
         if (savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
         }
         activityIntent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;
      if (!Radio7363_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app146358.R.array.Radio7363_track_types, com.mivorio.dev130378.app146358.R.array.Radio7363_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // The maximum age is normally 86400000 ms, which is one day, and 0 when restoring a
            // track info dialog or a pending lookup.
            loadPlaylist(!showingTrackInfo && !playlistUnavailable ? 86400000L : 0L);
         }
         else {
            // Non-expandable case: the list is built synchronously from the resource arrays, with
            // repeat off, and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio7363/radio_playlist_146358_130378_7363";
            expander = expander.fromResources(this, com.mivorio.dev130378.app146358.R.array.Radio7363_track_files, com.mivorio.dev130378.app146358.R.array.Radio7363_track_titles, com.mivorio.dev130378.app146358.R.array.Radio7363_track_descriptions, com.mivorio.dev130378.app146358.R.array.Radio7363_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = getPlaylistMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.id = this.getClass().getName();
            playlist = expander.build();
            refreshList();
         }
      }
      else {
         // When the manager is busy, the flags are recomputed only on a fresh start (restored
         // values are used otherwise), and the spinner shows if an expansion is running. The list
         // will arrive through PlaylistManagerReceiver.
         if (savedInstanceState == null) {
            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app146358.R.array.Radio7363_track_types, com.mivorio.dev130378.app146358.R.array.Radio7363_track_files);
         }
         if (Radio7363_PlaylistManager.isExpanding(this)) {
            updateRefreshMenu();
         }
      }
      // Hardware volume keys control the music stream on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev130378.app146358.R.id.contentAdLayout));
      Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (defaultDisplay != null) {
         lastRotation = defaultDisplay.getRotation();
      }
      applyTheme(-1);
   }

   /**
    * Managed dialogs. Dialog 2 is the track info dialog, whose view is inflated once here and
    * filled on every show by onPrepareDialog. Dialog 3 is the indeterminate progress dialog shown
    * during a lookup.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
      case 2:
         trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev130378.app146358.R.layout.audio_track_info, null);
         return new AlertDialog.Builder(this)
            .setTitle(com.mivorio.dev130378.app146358.R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               // OK and cancel both clear showingTrackInfo, so the dialog is not brought back
               // after recreation.
               @Override
               public void onClick(DialogInterface dialog, int whichButton) {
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
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(this.getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
               // Cancelling the progress dialog cancels the running lookup and removes the dialog
               // so it is not reused; with no task running, the dialog is simply dismissed.
               if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  trackInfoItem = null;
                  removeDialog(3);
               }
            }
         });
         return dialog;

      default:
         return super.onCreateDialog(id);
      }
   }

   /**
    * Share is pinned as an action with its icon, or removed when shareVisible is false. Refresh is
    * kept only when refreshNeeded, and a spinner requested before the menu existed is applied now.
    */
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
      }
      else {
         menu.removeItem(R.id.share);
      }
      if (refreshNeeded) {
         refreshItem = menu.findItem(com.mivorio.dev130378.app146358.R.id.refresh);
         if (progressWanted) {
            updateRefreshMenu();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(com.mivorio.dev130378.app146358.R.id.contentAdLayout));
   }

   /**
    * cancel(true) stops AsyncTask from delivering onPostExecute, so no lookup result reaches a
    * destroyed activity; the service reference is dropped as well.
    */
   @Override
   protected void onDestroy() {
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Share prefers the service's now-playing text plus the URI of a remote item. Without a current
    * track it describes the list's current item, and if the text is still empty it falls back to
    * the app name. Refresh saves the list position before rebuilding the list.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.share: {
            String info = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
               String track = audioService.getNowPlayingText();
               if (track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
                  info = getString(R.string.listening_to, track);
               }
               AudioItem trackItem = audioService.getCurrentItem();
               if (trackItem != null && trackItem.isRemote()) {
                  if (info.length() > 0) {
                     info = info + " ";
                  }
                  info = info + trackItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               info = describeTrack(playlist.getCurrentItem());
            }
            if (info.length() == 0) {
               info = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
            }
            Intent sharingIntent = new Intent("android.intent.action.SEND");
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra("android.intent.extra.TEXT", info);
            startActivity(sharingIntent);

            handled = true;
            break;
         }

         case com.mivorio.dev130378.app146358.R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

         case com.mivorio.dev130378.app146358.R.id.goto_current_track:
            Toast.makeText(this, com.mivorio.dev130378.app146358.R.string.no_current_track, 1).show();
            handled = true;
            break;

         // The shuffle cases apply the mode silently but leave handled false, so
         // super.onOptionsItemSelected still runs and its answer becomes the result.
         case R.id.shuffle_mode_off:
            Playlist.ShuffleMode offShuffle = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(offShuffle, null);
            break;

         case R.id.shuffle_mode_on:
            Playlist.ShuffleMode onShuffle = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(onShuffle, null);
            break;

         // The repeat choices are applied only when there is a playlist; without one they fall
         // through to super.
         case R.id.repeat_mode_off:
            if (playlist != null) {
               Playlist.RepeatMode offRepeat = Playlist.RepeatMode.OFF;
               setRepeatMode(offRepeat, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(currentRepeat, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               Playlist.RepeatMode allRepeat = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(allRepeat, null);
               handled = true;
            }
            break;

         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

         default:
            break;
      }

      if (!handled) {
         if (!super.onOptionsItemSelected(item)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Saves the list position and player state every time the screen leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * Fills a dialog just before each show. For dialog 2, each section (artist, album, year,
    * stream, description) shows its heading, divider and text when its field is non-empty, and
    * hides all three otherwise; a missing title shows track_has_no_title. For dialog 3, it starts
    * the lookup for trackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackArtist);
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
            if (trackAlbum != null && trackAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackAlbum);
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
            if (trackYear != null && trackYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackYear);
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
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackShoutcast);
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
            if (trackDescription != null && trackDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after layout, once the description has a
                  // height to scroll. trackInfoScrollY is 0 for a new dialog and the saved value
                  // after recreation.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Restore the scroll position saved with the instance state.
                     scrollView.post(new Runnable() {
                        public void run() {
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
         // Choosing the lookup. Live streams use StreamInfoTask unless their URI failed
         // permanently before, in which case empty info shows at once. Assets use AssetInfoTask on
         // the asset file, and everything else uses RemoteInfoTask. Without an item the dialog is
         // removed, posted so that it happens after this call returns.
         final AudioItem item = trackInfoItem;
         if (item != null) {
            if (item.type.isLiveStream()) {
               if (isNewHtml(item.uri)) {
                  trackInfoItem = item;
                  StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.FetchListener() {
                     @Override
                     public void onStreamInfo(StreamInfo info) {
                        showTrackInfo(item, info);
                     }

                     @Override
                     public void onError(String url, int code) {
                        // As Radio7363$15: -1 and -3 are permanent, so that URL is not asked again.
                        if (code == -1 || code == -3) {
                           lastBadHtml = url;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                     }
                  });
                  infoTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, StreamInfo.empty());
               return;
            }
            trackInfoItem = item;
            // Result for non-stream tracks. It clears the lookup state, takes the title from the
            // info when that is non-empty and from the item otherwise, and takes album, artist and
            // year from the info (null without info). The description comes from the item, and
            // dialog 2 is then shown.
            TrackInfoListener listener = new TrackInfoListener() {
               @Override
               public void onTrackInfo(TrackInfo info) {
                  infoTask = null;
                  trackInfoItem = null;
                  removeDialog(3);
                  trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                  trackAlbum = info != null ? info.album : null;
                  trackArtist = info != null ? info.artist : null;
                  trackYear = info != null ? info.year : null;
                  trackShoutcast = "";
                  trackDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
               }
            };
            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(listener);
               infoTask = assetTask;
               try {
                  String fileName = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  // Asset path example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null
                  // or empty folder leaves the uri alone.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               } catch (IOException e) {
                  // An asset that cannot be opened still ends in the info dialog, with null info
                  // so only the item's own fields show; like other results, it is posted through
                  // mainHandler.
                  e.printStackTrace();
                  infoTask = null;
                  trackInfoItem = null;
                  if (mainHandler != null) {
                     mainHandler.post(new Runnable() {
                        public void run() {
                           showTrackInfo(item, null);
                        }
                     });
                  }
                  return;
               }
            }
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            infoTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }
         if (mainHandler != null) {
            mainHandler.post(new Runnable() {
               public void run() {
                  removeDialog(3);
               }
            });
         }
      }
   }

   /**
    * Answer to the storage permission request. Codes 1 to 3 are the request codes from
    * setSoundWithPermission, and a grantResults[0] of 0 (PERMISSION_GRANTED) applies the stored
    * track with sound type 1, 2 or 4. Pending state is cleared whatever the outcome, including
    * denial, an empty result from an interrupted request, or codes handed to super.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setAsSound(pendingTrackIndex, 1);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setAsSound(pendingTrackIndex, 2);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == 0) {
               setAsSound(pendingTrackIndex, 4);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingRequest = -1;
      pendingTrackIndex = -1;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * When returning from the background with an expandable list, it re-reads the manager's last
    * status. EXPANDED rebuilds from the resources again, and SAVED reloads the file if it is under
    * a day old; other statuses change nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdHelper.reset();
         PlaylistStatus status1 = Radio7363_PlaylistManager.readStatus(this);
         if (status1 == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status1 == PlaylistStatus.SAVED) {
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
    * Keys here must match the reads in onCreate. The scroll position is taken from the live dialog
    * view only while the dialog is showing; otherwise no scroll value is saved, and onCreate reads
    * 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
      outState.putString("TrackInfoTitle", trackTitle);
      outState.putString("TrackInfoAlbum", trackAlbum);
      outState.putString("TrackInfoArtist", trackArtist);
      outState.putString("TrackInfoYear", trackYear);
      outState.putString("TrackInfoShoutcast", trackShoutcast);
      outState.putString("TrackInfoDescription", trackDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressWanted);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service unless it is bound or binding, using a START intent with
    * BIND_AUTO_CREATE so the service is created if needed. Each receiver registers once with
    * LocalBroadcastManager, guarded by a null field that onStop resets, so repeated starts do not
    * register it twice.
    */
   @Override
   protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
         bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      if (audioReceiver == null) {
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
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev130378.app146358.Radio7363.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
      // Refreshes at once with any service reference kept from before; a new binding refreshes
      // again in onServiceConnected.
      refreshPlaybackUi();
   }

   /**
    * Mirror of onStart. The list is saved unless the manager is busy saving or expanding. Cached
    * view references are dropped so the next start looks them up again, and the spinner is
    * removed.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (playlistExpandable && !Radio7363_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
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
      trackTitleView = null;
      seekBar = null;
      hideRefreshProgress();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int title) {
      // A color of -1 means no swatch color, leaving the controls background alone. title goes to
      // applyTheme, where -1 means the color is derived from the theme.
      if (color != -1) {
         toolbarColor = color;
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }
      applyTheme(title);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio7363_activity_title);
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
   protected void setContentView() {
      setContentView(com.mivorio.dev130378.app146358.R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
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
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(com.mivorio.dev130378.app146358.R.array.activity_000_classes);
   }

   /**
    * Brings the cache state of every playlist item in line with the files on disk and the player state.
    */
   final class CacheSyncTask extends AsyncTask {
      /**
       * Owning activity; it must be set before execute, because doInBackground dereferences it at
       * once.
       */
      Radio7363 activity;

      /**
       * Runs on AsyncTask's worker thread, reading the activity's list and services directly. It
       * returns whether any cache entry changed, so onPostExecute knows whether to redraw, and
       * both loops stop early on cancellation.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist list = activity.playlist;
         boolean changed = false;
         if (list != null && activity.audioCacheService != null) {
            // The downloaded checks need both storageReady (NetworkState.isAvailable()) and the
            // cache file on disk. Queued downloads start only when NetworkState.isWifiConnected()
            // reports true.
            boolean storageReady = NetworkState.isAvailable();
            boolean downloadAllowed = NetworkState.isWifiConnected();
            if (activity.audioService != null) {
               boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service is on another list, each row is compared against
               // AudioItem.empty(), so isCurrent is false unless an item matches that.
               AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     boolean isCurrent = item.matches(currentItem);
                     if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        // Reconciles the downloaded flag with the disk. An item flagged as
                        // downloaded whose file is gone has the flag cleared. An item not flagged
                        // but in state DOWNLOADED gets the flag set when the file is present, and
                        // its state reset to NONE when it is missing; both cases mark a change.
                        if (cacheItem.downloaded) {
                           if (!(storageReady && activity.isCachedFilePresent(url))) {
                              activity.audioCacheService.setDownloaded(url, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageReady && activity.isCachedFilePresent(url)) {
                              activity.audioCacheService.setDownloaded(url, true);
                           } else {
                              activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        // A QUEUED item starts downloading on Wi-Fi if it is downloadable and not
                        // live. An item marked PLAYING or STREAMING that is not the service's
                        // current track is set to STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.startDownload(item.uri);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                           activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The service's current track gets STREAMING or PLAYING while playing and
                     // PAUSED while paused; in any other state, continue leaves it as it is.
                     if (samePlaylist && isCurrent) {
                        AudioCacheService service;
                        CacheItem.CacheState newState;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              service = activity.audioCacheService;
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              service = activity.audioCacheService;
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           service = activity.audioCacheService;
                           newState = CacheItem.CacheState.PAUSED;
                        }
                        service.updateStatus(url, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without a service, only the downloaded flags are reconciled, by the same rules as
               // above.
               int count = activity.playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String url = item.uri;
                     if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.downloaded) {
                           if (storageReady && activity.isCachedFilePresent(url)) {
                              continue;
                           }
                           activity.audioCacheService.setDownloaded(url, false);
                        } else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (storageReady && activity.isCachedFilePresent(url)) {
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
      protected final void onCancelled() {}

      /**
       * Redraws the rows only if the task was not cancelled and something changed.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
