/*
 * Runs a radio-style playlist screen. It builds or loads a list of tracks from resource arrays,
 * shows them in a RecyclerView and controls playback through a bound AudioService. Loading, saving
 * and expanding the playlist run in Radio7366_PlaylistManager, which is started with intents and
 * answers with local broadcasts; PlaylistManagerReceiver passes those results through
 * syncWithService and refreshPlaylistView. AudioServiceReceiver turns the service's state,
 * position and now-playing broadcasts into button, time and title updates, but only while the
 * service plays this screen's playlist. The service binding and the three receivers are set up in
 * onStart and torn down in onStop, so the audioService field and the receivers are live only
 * between those two calls.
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
 * Implements the adapter's row-click and context-menu callbacks and View.OnClickListener, so
 * playlist rows and the play, pause and stop buttons all report back to this activity;
 * refreshPlaylistView passes this same instance three times to the PlaylistAdapter constructor.
 */
public class Radio7366
extends
  MivorioActivity
implements
  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener
{

  private static boolean debugEnabled = true;

  /**
   * A value of -1 means the theme is not resolved yet; onCreate fills it once from
   * AppResources.getThemeId, and the share actions pass it to AppResources.getAppName to build
   * fallback share text.
   */
  int themeIndex = -1;

  /**
   * Static, so all instances of the activity share one helper; isParentReachable asks it whether
   * the "material" parent can be reached.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  private int pendingType = -1;                                                                 // Type of setAsSound action waiting for permissions (-1 = none, 1 = ringtone, 2 = notification, 3 = alarm)
  /**
   * The playlist index that pendingType applies to. The two fields are set together and reset to
   * -1 together once the action runs, is refused or is cancelled; onActivityResult resumes only
   * when both are not -1.
   */
  private int pendingTrack = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private TextView timeCurrent;
  private TextView trackTitle;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;

  private Playlist playlist;

  /**
   * Replaced in onStart by the value from PodcastPreferences.getPlayerType; the player type this
   * activity sends to the service is the literal 3 instead.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private AudioService audioService;
  /**
   * serviceBinding is set before bindService, so a second onStart while the connection is still
   * pending does not bind again; serviceBound turns true only in onServiceConnected, and onStop
   * clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Stays null until cacheConnection connects. Every cache action checks it for null, and the
   * download and delete actions then fall back to starting AudioCacheService with an explicit
   * intent.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * A single Toast is reused, so a quick run of announcements replaces the text on screen instead
   * of queueing several toasts.
   */
  private Toast toast = null;

  private PlaylistLoadTask playlistLoadTask;
  /**
   * True when the playlist is managed by Radio7366_PlaylistManager (loaded, expanded and saved as
   * Radio7366_playlist.json) and not built directly from resources; it is kept in the saved
   * instance state.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played as soon as both the playlist and the service are available; each
   * path that tries this clears the flag afterwards.
   */
  private boolean autoPlayPending;
  /**
   * Cancelled and dropped in onStop, so a background reconciliation never outlives the visible
   * activity.
   */
  private CacheSyncTask cacheSyncTask;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private int toolbarColor;
  private int toolbarTint = -536870913;
  private int toolbarAccent = -536870913;

  /**
   * Set in onCreate before any receiver exists; every receiver in this class is registered and
   * unregistered through this local manager and not through the global context.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * These flags gate both the entries that onCreateItemContextMenu adds and the matching branches
   * in onContextItemSelected; with the values here only the track-info and share entries are
   * offered.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Toggles the visibility of the time text while playback is paused; blinkOn holds the phase, and
   * it flips on every tick.
   */
  private BlinkTimer blinkTimer;
  private boolean blinkOn = false;

  /**
   * The refresh menu item, whose action view is swapped for a progress spinner while the playlist
   * expands; it is null before the menu is created and whenever needRefreshAction is false.
   */
  private MenuItem refreshItem;
  /**
   * Records that a spinner was asked for before the menu existed; onCreateOptionsMenu sees it and
   * calls startRefresh again once refreshItem is available.
   */
  private boolean progressWhenReady;
  /**
   * Set true when the activity hands back a non-configuration instance and set false in onPause.
   */
  private boolean retainingInstance;

  /**
   * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it, and onSaveInstanceState
   * reads its scroll view to remember the scroll offset.
   */
  private View trackInfoView;
  /**
   * Created with the activity, so it posts to the thread that built the activity; fetch callbacks
   * use it to move dialog changes onto that thread.
   */
  private final Handler handler = new Handler();

  /**
   * True while the track-info dialog (id 2) is on screen; both its OK button and cancelling clear
   * it, and it is saved so the dialog can be shown again after recreation.
   */
  boolean showingTrackInfo;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist is
   * expandable and is kept in the saved state.
   */
  private boolean needRefreshAction;

  /**
   * The values that onPrepareDialog copies into dialog 2. They are filled by setTrackInfo or by
   * the asset/remote tag callback, and they are saved and restored with the instance state.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The fetch behind the progress dialog (id 3); it is cancelled in onDestroy and when that dialog
   * is cancelled, and it is cleared once a result is shown.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The item whose info is being fetched. It is saved as a parcelable, so onCreate treats a
   * restored non-null value as track info still in progress.
   */
  AudioItem pendingTrackItem;
  /**
   * The address of the last stream whose info fetch failed. isNewHtml compares against it so that
   * the same address is not fetched again; it is saved under the key LastBad7Html.
   */
  volatile String lastBadHtml;

  private int rotation = -1;
  /**
   * The last text passed to setTrackTitle. It is saved and restored so the title survives
   * recreation, and it is compared with the no_track string to decide when to blank the title.
   */
  private String statusText;

  /**
   * The index taken from the AutoPlayTrack intent extra on a fresh start, where -1 means none;
   * whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a service
   * uses it and resets it to -1.
   */
  private int autoPlayTrack = - 1;

  public Radio7366()
  {
    super();

    // The timer's runnable flips the time text between visible and invisible on each tick;
    // startBlinking and stopBlinking start and stop it.
    blinkTimer = new BlinkTimer
    (
      new Runnable()
      {
        @Override
        public final void run()
        {
          // timeCurrent is looked up lazily by setTimeText, so a tick can arrive before the view
          // is known; until then the tick changes nothing, not even the phase.
          if(timeCurrent != null)
          {
            timeCurrent.setVisibility(blinkOn ? View.VISIBLE: View.INVISIBLE);
            blinkOn = !blinkOn;
          }
        }
      }
    );

  }

  private static String eventName()
  {
    // Builds the event name by lowercasing "Radio" and appending "_event", which gives
    // "radio_event".
    String ret = "Radio";
    ret = ret.toLowerCase() + "_event";

    return ret;
  }

  // Feature switches fixed for this activity

  private static boolean isSeekEnabled()
  {
    return false;
  }

  private static boolean isTimeDisplayEnabled()
  {
    return true;
  }

  private static boolean isNowPlayingEnabled()
  {
    return true;
  }

  /**
   * Passed to audioService.setAutoPlay in onServiceConnected, so with caching off the service is
   * told not to auto-play.
   */
  private static boolean isCacheEnabled()
  {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    // The type and title reported to analytics; the title is the same string resource that
    // onCreate uses for the toolbar.
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio7366_activity_title);
  }

  @Override
  public void onDelayedAdLoad()
  {
    // After the superclass hook runs, an ad is loaded into contentAdLayout; onCreate loads one
    // into the same layout as well.
    super.onDelayedAdLoad();

    AdHelper.loadAd
    (
      Radio7366.this,
      (LinearLayout) Radio7366.this.findViewById(R.id.contentAdLayout)
    );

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
  public String[] getParentClassNamesArray()
  {
    // The parent activity class names come from a string-array resource and are not built in code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static helper, passing "material" as the key it checks.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void setContentView()
  {
    // audio_main holds the music_controls ViewStub, the recycler and the ad layout that onCreate
    // looks up afterwards.
    super.setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    this.setToolbarTitle(R.string.Radio7366_activity_title);

    // The stub's layout is switched to radio_controls before inflating. Passing -1 as the inflated
    // id leaves the inflated root with the id from its own layout instead of one imposed by the
    // stub.
    ViewStub v = (ViewStub) this.findViewById(R.id.music_controls);
    if(v != null)
    {
      v.setLayoutResource(R.layout.radio_controls);
      v.setInflatedId(- 1);

      if(v.inflate() == null)
      {
        v.setVisibility(View.GONE);
      }

    }

    // Each button is looked up only if not already cached and is given this activity as its click
    // listener, so taps arrive in onClick.
    if(playButton == null)
      { playButton = (ImageButton) findViewById(R.id.play); }
    if(playButton != null)
      { playButton.setOnClickListener(this); }

    if(pauseButton == null)
      { pauseButton = (ImageButton) findViewById(R.id.pause); }
    if(pauseButton != null)
      { pauseButton.setOnClickListener(this); }

    if(stopButton == null)
      { stopButton = (ImageButton) findViewById(R.id.stop); }
    if(stopButton != null)
      { stopButton.setOnClickListener(this); }

    // No null check is made here: audio_main must contain the recycler, and the fixed-size hint
    // tells the RecyclerView that content changes do not change its own size.
    this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if(this.themeIndex == - 1)
      { this.themeIndex = AppResources.getThemeId(this); }

    // Also true while track info was still being fetched
    boolean restoringTrackInfo;
    // Restores the dialog, title and refresh state from the last onSaveInstanceState; the keys
    // must match the ones written there exactly.
    if(savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was still running when the state was saved also counts as restoring track
      // info, so the playlist reload below does not use the usual maximum age.
      if(this.pendingTrackItem != null) { restoringTrackInfo = true; }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null)
      {
        // setTrackTitle writes the same text back into statusText and pushes it to the title view
        // if the view already exists.
        this.setTrackTitle(this.statusText);
      }

      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

    }
    else
    {
      restoringTrackInfo = false;
    }

    Intent intent = this.getIntent();
    if(intent != null)
    {
      // The auto-play index is read only on a fresh start; after recreation savedInstanceState is
      // non-null and the track is not played again.
      if(savedInstanceState == null)
      {
        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is idle this activity decides how to get the playlist. When it is busy,
    // only the flags are brought up to date and the pending broadcast delivers the result.
    if(!Radio7366_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio7366_track_types, R.array.Radio7366_track_files);

      if(this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // For example, on a fresh start with no track-info dialog the call is
        // loadPlaylist(86400000L), a 24-hour maximum age; while the dialog is shown or being
        // restored it passes 0 instead.
        this.loadPlaylist(! this.showingTrackInfo && ! restoringTrackInfo ? 86400000L: 0L);
      }
      else
      {
        // The non-expandable path builds the playlist synchronously from the four resource arrays.
        // Its id is the class name, the same id that expandPlaylist gives its playlist, so both
        // build paths produce the same identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio7366/radio_playlist_146358_130378_7366";
        Playlist.PlaylistExpander tracks =
          expander.fromResources
          (
            this,
            R.array.Radio7366_track_files,
            R.array.Radio7366_track_titles,
            R.array.Radio7366_track_descriptions,
            R.array.Radio7366_track_types
          );
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = this.getShuffleMode();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.id = this.getClass().getName();
        this.playlist = tracks.build();

        // Attaches or updates the adapter and restores the saved scroll position; any pending
        // auto-play runs only if the service is already bound.
        this.refreshPlaylistView();
      }

    }
    else
    {
      // Only on a fresh start is expandability recomputed here; after recreation the saved
      // PlaylistIsExpandable value stands, and the refresh-item flag mirrors it.
      if(savedInstanceState == null)
        { this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio7366_track_types, R.array.Radio7366_track_files); }

      // An expansion still running in the manager keeps the refresh spinner; if the menu does not
      // exist yet, startRefresh only records the request.
      if(Radio7366_PlaylistManager.isExpanding(this))
        { this.startRefresh(); }

    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(Radio7366.this, (LinearLayout) Radio7366.this.findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null)
      { rotation = display.getRotation(); }

    // A tint of -1 makes applyColors read the text colour from the toolbar theme instead of taking
    // a given colour.
    this.applyColors(- 1);

  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // The preference is refreshed on each start, before the binding and the receivers are set up.
    playerType = PodcastPreferences.getPlayerType(this);

    if(! serviceBound && ! serviceBinding)
    {
      // serviceBinding is raised before bindService, so a second onStart in the meantime does not
      // bind again; BIND_AUTO_CREATE creates the service if it is not already running.
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null; onStop unregisters it
    // and sets the field back to null, so each start and stop pair registers it exactly once.
    if(audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null)
        { broadcastManager.registerReceiver(audioServiceReceiver, intentFilter); }
    }

    if(setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if(setRingtoneReceiver != null)
        { broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter); }
    }

    if(playlistManagerReceiver == null)
    {
      // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts;
      // PlaylistManagerReceiver handles each one.
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null)
        { broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter); }
    }

    // Does nothing until onServiceConnected has set audioService; the connection callback calls it
    // again once the service is there.
    this.refreshPlaybackUi();

  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Runs only when coming back from the stopped state: an EXPANDED status requests expansion
    // again, and a SAVED status reloads the file with a 24-hour maximum age.
    if(playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus status = Radio7366_PlaylistManager.getStatus(this);
      if(status == PlaylistStatus.EXPANDED)
        { this.expandPlaylist(); }
      else if(status == PlaylistStatus.SAVED)
        { this.loadPlaylist(86400000L); }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Writes the list scroll position and the playlist state to preferences before the activity
    // can be stopped or killed; refreshPlaylistView reads listIndex back.
    this.savePosition();
    this.retainingInstance = false;

  }

  /**
   * Overridden without calling super, so any superclass handling of the leave hint is skipped.
   */
  @Override
  protected void onUserLeaveHint()
  {

  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is saved only when the manager is not already saving or expanding; an expansion
    // already saves through SAVE_AFTER_EXPANDING.
    if(playlistExpandable && ! Radio7366_PlaylistManager.isSavingOrExpanding(this))
      { this.savePlaylist(); }

    if(this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }

    // Unbinding ends this activity's binding only; playback started through startService is not
    // stopped here.
    if(this.serviceBound)
    {
      this.unbindService(playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if(this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if(playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the cached title view makes the next refreshPlaybackUi, which sets the title only
    // when trackTitle is null, read the now-playing text from the service again.
    this.trackTitle = null;
    this.seekBar = null;
    this.stopRefresh();

  }

  @Override
  protected void onDestroy()
  {
    // Cancels any info fetch so its callback cannot post a dialog for a destroyed activity;
    // audioService is dropped for the same reason.
    if(trackInfoTask != null) { trackInfoTask.cancel(true); trackInfoTask = null; }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Records that the activity is being recreated with a retained instance; onPause resets the
    // flag.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if(this.pendingTrackItem != null)
      { outState.putParcelable("GettingTrackInfo", this.pendingTrackItem); }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The dialog's scroll offset is taken only while it is shown. Otherwise TrackInfoScrollY is
    // left out and onCreate falls back to 0.
    if(this.showingTrackInfo && trackInfoView != null)
    {
      View sv = this.trackInfoView.findViewById(R.id.scrollview);
      if(sv != null)
        { this.trackInfoScrollY = sv.getScrollY(); outState.putInt("TrackInfoScrollY", this.trackInfoScrollY); }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);

  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // WRITE_SETTINGS_PERMISSION comes back from the system write-settings screen. The result code
    // is not consulted; canWriteSettings is checked again and the stored sound action resumes only
    // if it passes.
    switch(requestCode)
    {
      case WRITE_SETTINGS_PERMISSION:
        if(canWriteSettings())
        {
          if(pendingType != -1 && pendingTrack != -1)
            { this.setAsSound(pendingType, pendingTrack); }
        }
        else
        {
          pendingType = -1;
          pendingTrack = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The request code for the write-settings screen. It goes through startActivityForResult, so it
   * never meets the permission codes 1 to 3 handled in onRequestPermissionsResult.
   */
  private static final int WRITE_SETTINGS_PERMISSION = 50;

  // Intents and receivers

  private ServiceConnection playerConnection = new ServiceConnection()
  {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder, and the service is read back from its reference, which is
      // why audioService is checked for null below.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      isTimeDisplayEnabled();

      refreshPlaybackUi();

      if(audioService != null)
      {
        // If the service is paused on this playlist when the connection arrives, the time text
        // starts blinking at once.
        if(isPlayingThisPlaylist())
        {
          if(audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }

      // A service with no playlist, or an empty one, receives this activity's playlist. A service
      // already on the same playlist is kept, and its instance is adopted here and in the adapter,
      // so both sides share one index and state. A service on a different playlist is left alone.
      if(playlist != null && audioService != null)
      {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if(audioServicePlaylist == null || audioServicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isCacheEnabled());
        }
        else if(playlist.isSamePlaylist(audioServicePlaylist))
        {
          playlist = audioServicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(isCacheEnabled());
          isCacheEnabled();

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if(adapter != null)
            { adapter.setPlaylist(audioServicePlaylist); }
        }
        isCacheEnabled();

        // An explicit auto-play index takes priority over the pending play-first request; both are
        // cleared after one attempt, so a later reconnection does not replay.
        if(autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = - 1;
          autoPlayPending = false;
        }
        else if(autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }

  };

  private boolean isPlayingThisPlaylist()
  {
    // The guard that most playback UI updates and all service broadcasts pass through: it is false
    // unless the service exists, a playlist exists and the two are the same playlist.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private ServiceConnection cacheConnection = new ServiceConnection()
  {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;

      // The shared cache file is selected before this activity's own cache file is merged into it;
      // the merge relies on the selection made first.
      audioCacheService.selectFile("audio_cache.dat");

      audioCacheService.mergeCache("Radio7366_cache.dat");

      isCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // Losing the cache service also drops playlistLoadTask.
      playlistLoadTask = null;
      isCacheEnabled();
    }

  };

  private void loadPlaylist(long maxAgeMillis)
  {
    // Asks the manager to load Radio7366_playlist.json if it is no older than maxAgeMillis; the
    // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    Intent intent =
      new Intent
      (
        "com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.action.LOAD", null,
        this,
        Radio7366_PlaylistManager.class
      );

    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7366_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent =
      new Intent
      (
        "com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.action.SAVE", null,
        this,
        Radio7366_PlaylistManager.class
      );

    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7366_playlist.json");
    // The manager reads the playlist from its static current-playlist slot, so it must be set
    // before the SAVE intent is started.
    Radio7366_PlaylistManager.setCurrentPlaylist(this.playlist);

    startService(intent);
  }

  // Hands a freshly loaded playlist to the audio service, keeping the service's current track
  private void syncWithService(Playlist newPlaylist)
  {
    // Both receiver branches assign the new playlist to this.playlist before calling here, so the
    // matches test compares the service's playlist with the new one.
    if(this.audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null)
      {
        Playlist.prepare();
        if(! servicePlaylist.matches(this.playlist))
        {
          // If the service plays something else entirely, it is not touched at all.
          if(! servicePlaylist.isSamePlaylist(newPlaylist))
            { return; }

          // The service's own index is trusted only if it points at the service's current item.
          // Otherwise the item is looked for in the new list, first by item and then by URI. For
          // example, a current item that moved from index 4 to 2 after a reload is found at 2.
          int index = servicePlaylist.getCurrentIndex();
          if(index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if(index == -1)
                { index = newPlaylist.indexOfUri(currentItem.uri); }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one out of range is not applied, so the new playlist keeps its own
          // current index.
          if(newPlaylist.isValidIndex(index))
            { newPlaylist.setCurrentIndex(index); }
        }
        // Copying the service's state lets the list rows show playing or paused for the new
        // playlist object.
        newPlaylist.playerState = this.audioService.getState();
      }
      // The service adopts the new playlist even when it had no playlist before.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * Handles the manager's results. Loaded and expanded playlists replace this.playlist while the
   * user's shuffle and repeat choices are kept; a missing saved file triggers an expansion; an
   * expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
      super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();

      if("com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced, so it compares the service against the old
        // playlist; a service with no playlist counts as serving this one.
        boolean wasServingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // The modes are read from the old playlist before it is replaced and then copied onto the
        // new one, so a reload does not undo the user's shuffle and repeat choices.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist thePlaylist = Radio7366_PlaylistManager.getCurrentPlaylist();
        if(thePlaylist != null)
        {
          playlist = thePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithService(playlist);

          refreshPlaylistView();

          // Writes the just-loaded playlist back through the manager, now carrying the
          // carried-over modes and the synced index.
          savePlaylist();

          // The service was serving the old playlist, so it is pointed at the new instance;
          // syncWithService may already have done this.
          if(wasServingThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isSeekEnabled();
          isTimeDisplayEnabled();
          refreshPlaybackUi();
          if(audioService != null)
          {
            if(isPlayingThisPlaylist())
            {
              if(audioService.getState() == AudioService.PlaybackState.Paused)
              {
                startBlinking();
              }
            }
          }
          isCacheEnabled();
        }
      }
      else if("com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file exists, so the playlist is rebuilt from resources; the EXPANDED
        // broadcast then completes the load.
        expandPlaylist();
      }
      else if("com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as a load but without a save, since expandPlaylist asked the manager to
        // save after expanding; the refresh spinner is stopped in every case.
        boolean wasServingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist thePlaylist = Radio7366_PlaylistManager.getCurrentPlaylist();
        if(thePlaylist != null)
        {
          playlist = thePlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithService(playlist);

          refreshPlaylistView();

          if(wasServingThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCacheEnabled();
        }

        stopRefresh();
      }
      else if("com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if("com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // The status extra must be the exact name of a PlaylistStatus constant, because valueOf
        // throws for any other name; only ERROR_EXPANDING needs handling here, since it has to
        // stop the spinner.
        String statusMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
        if(statusMessage != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
          switch(status)
          {
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              stopRefresh();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService sends
   * after setTrackAs starts it.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
      super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();
      if("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Turns the service's broadcasts into UI changes for state, position, now-playing text and
   * errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
      super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      String action = intent.getAction();

      // Every broadcast is ignored unless the service plays this activity's playlist, so playback
      // started from another screen does not change this one.
      if(!Radio7366.this.isPlayingThisPlaylist()) return;

      if("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
        // The state extra must be the exact name of a PlaybackState constant; valueOf throws on an
        // unknown name or a null.
        AudioService.PlaybackState eventState = AudioService.PlaybackState.valueOf(stateName);

        switch(eventState)
        {
          case Playing:
            {
              isSeekEnabled();
              isTimeDisplayEnabled();
              // refreshPlaybackUi also schedules progressUpdater while playing; the pause button
              // replaces the play button and any blinking stops.
              Radio7366.this.refreshPlaybackUi();
              Radio7366.this.updatePlayButtons(true);
              Radio7366.this.stopBlinking();
            }
            break;
          case Paused:
            {
              // The play button is shown again and the time text starts blinking to mark the
              // pause.
              Radio7366.this.updatePlayButtons(false);
              Radio7366.this.startBlinking();
            }
            break;
          case Stopped:
            {
              // Resets the position display. The title is blanked unless it already shows
              // no_track: a title of "Song" becomes "", while the no_track text stays.
              if(seekBar == null)
                { seekBar = (SeekBar) findViewById(R.id.seekbar); }
              if(seekBar != null)
                { seekBar.setProgress(0); }
              Radio7366.this.setTimeText("0:00");
              Radio7366.this.updatePlayButtons(false);
              Radio7366.this.stopBlinking();
              if
              (
                statusText != null &&
                ! statusText.equals(Radio7366.this.getString(R.string.no_track))
              )
              {
                Radio7366.this.setTrackTitle("");
              }
            }
            break;
          case Preparing:
            {
              // The now-playing text is taken from the service at once. The pause button is shown
              // while the stream prepares, and the time resets to 0:00.
              if(Radio7366.this.audioService != null)
                { Radio7366.this.setTrackTitle(Radio7366.this.audioService.getNowPlayingText()); }
              Radio7366.this.updatePlayButtons(true);
              Radio7366.this.stopBlinking();
              if(seekBar != null)
                { seekBar.setProgress(0); }
              Radio7366.this.setTimeText("0:00");
            }
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = Radio7366.this.recyclerView.getAdapter();
        if(adapter != null)
        {
          // Rows are redrawn after every state change so the per-track playing or paused indicator
          // follows the service.
          adapter.notifyDataSetChanged();
        }
      }
      else if("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action))
      {
        if(seekBar != null)
        {
          // The seek bar and the time text follow the service's position, formatted by
          // TimeFormatter; without a seek bar only the time text is updated.
          int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else
        {
          isTimeDisplayEnabled();
          int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingEnabled();
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
        String clearNowPlayingText = "";
        // Empty or missing text shows no_track. While the service is stopped and the title already
        // holds something other than no_track, the new text is replaced by "", so a stopped stream
        // does not show a stale title.
        if(nowPlayingText == null || nowPlayingText.length() == 0)
        {
          clearNowPlayingText = Radio7366.this.getString(R.string.no_track);
        }
        else
        {
          clearNowPlayingText = nowPlayingText;
          if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
          {
            if
            (
              statusText != null &&
              ! statusText.equals(Radio7366.this.getString(R.string.no_track))
            )
            {
              clearNowPlayingText = "";
            }
          }
        }
        setTrackTitle(clearNowPlayingText);
      }
      else if("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action))
      {
        // An error message takes the place of the track title; a broadcast without a message
        // leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
        if(errorMessage != null)
          { setTrackTitle(errorMessage); }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
      super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      isCacheEnabled();
    }
  }

  // Playlist management

  // Asks the playlist manager to rebuild the playlist from the track resources.
  private void expandPlaylist()
  {
    // The intent targets the manager through the application context; the resource ids and the
    // file name go in the extras.
    Intent intent =
      new Intent
      (
        "com.mivorio.dev130378.app146358.Radio7366.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(),
        Radio7366_PlaylistManager.class
      );

    // The playlist built here carries only the path, source, modes and id; the track arrays reach
    // the manager only as resource ids in the extras. It is published as the current playlist
    // before the service starts.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio7366/radio_playlist_146358_130378_7366";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = this.getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = this.getClass().getName();
    Radio7366_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7366_track_files);
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7366_track_titles);
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7366_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7366_track_types);
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7366_playlist.json");

    // Asks the manager to save once the expansion finishes, which is why the EXPANDED branch of
    // the receiver does not call savePlaylist.
    intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    this.startService(intent);

    // Shows the refresh spinner, or records the request if the menu is not created yet.
    startRefresh();
  }

  private void refreshPlaylistView()
  {
    if(this.recyclerView == null) { return; }

    // The adapter is created once with this activity as all three listeners; later calls only swap
    // its playlist, so the row views and listeners are kept.
    if(this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter
      (
        new PlaylistAdapter
        (
          this,
          this,
          this,
          this.playlist,
          R.layout.audio_list_row_radio7366
        )
      );
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if(adapter != null)
        { adapter.setPlaylist(playlist); }
    }

    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

    if(prefs != null)
    {
      // Restore the scroll position
      int listIndex = prefs.getInt("listIndex", 0);
      if(this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

    // Perform any start-up behavior
    if(this.playlist != null && this.audioService != null)
    {
      // The auto-play runs only if the service is stopped, or is paused on another playlist; a
      // service that is playing, or paused on this list, is not interrupted. The index is cleared
      // either way.
      if(this.autoPlayTrack >= 0)
      {
        boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if
        (
          this.audioService.isStopped() ||
          this.audioService.isPaused() && ! isPlayingThisPlaylist
        )
        {
          this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else if(this.autoPlayPending)
      {
        boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if
        (
          this.audioService.isStopped() ||
          this.audioService.isPaused() && ! isPlayingThisPlaylist
        )
        {
          this.playTrack(0);
        }
      }
      // The pending play-first request is dropped once both playlist and service exist, whether or
      // not it played.
      this.autoPlayPending = false;
    }
  }

  private void startRefresh()
  {
    boolean pending;
    // With a menu item the spinner replaces its icon at once; without one, progressWhenReady is
    // set so onCreateOptionsMenu can start it later.
    if(this.refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressWhenReady = pending;
  }

  private void stopRefresh()
  {
    if(this.refreshItem != null)
    {
      // Removing the action view restores the item's normal icon, and the deferred request is
      // cleared as well.
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
    }
    this.progressWhenReady = false;
  }

  // Private preferences

  private static final String prefsName = "com.mivorio.dev130378.app146358.AudioActivity";

  /**
   * setShuffleMode and setRepeatMode write these keys with the enum's name() as the value.
   */
  private static final String shuffleModePrefKey = "PLAYLIST_MODE";
  private static final String repeatModePrefKey = "REPEAT_MODE";

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(prefsName, MODE_PRIVATE);
  }

  /**
   * Returns the first mode found: the activity's playlist, then the service, then SEQUENTIAL as
   * the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode ret = null;

    if(ret == null)
    {
      if(this.playlist != null)
      {
        return this.playlist.shuffleMode;
      }

      if(this.audioService != null) { return audioService.getShuffleMode(); }

      ret = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return ret;
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // Without a playlist the repeat mode is OFF, so the repeat indicator then cycles from OFF.
    return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  private boolean canWriteSettings()
  {
    // From API 23 writing system settings needs the user's explicit grant; before that the check
    // passes without asking.
    if(Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  // Playback

  private boolean isCachedFilePresent(String fileName)
  {
    // True only with a bound cache service, a non-empty name and an existing file at the local
    // path that the service maps the name to.
    return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getLocalPath(fileName)).exists();
  }

  /**
   * Runs in the background and brings the cache service's records in line with the files and the
   * network. It returns whether any record changed, and onPostExecute redraws the rows only in
   * that case. It reads the activity's fields from the worker thread through the activity
   * reference.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio7366 activity;

    CacheSyncTask()
    {
      super();
      this.activity = Radio7366.this;
    }

    @Override
    protected final Object doInBackground(final Object[] params)
    {
      boolean dirty = false;

      // Without a playlist or a cache service there is nothing to reconcile, and the task returns
      // false.
      if(this.activity.playlist == null || this.activity.audioCacheService == null)
      {
        if(this.activity.playlist != null)
        {
          AudioCacheService cache = this.activity.audioCacheService;
        }
      }
      else
      {
        // Cached files count as usable with any network, but queued downloads start only on Wi-Fi.
        boolean cachingAllowed = NetworkState.isAvailable();
        boolean downloadingAllowed = NetworkState.isWifiConnected();

        if(this.activity.audioService != null)
        {
          // When the service plays another playlist, currentItem is an empty item, so no row
          // counts as current below.
          boolean from = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

          AudioItem currentItem;
          if(from)
            { currentItem = this.activity.audioService.getCurrentItem(); }
          else
            { currentItem = AudioItem.empty(); }

          int count = this.activity.playlist.size();
          for(int i = 0; i < count && ! this.isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if(item == null) { continue; }
            String url = item.uri;

            boolean isCurrent = item.matches(currentItem);

            if(this.activity.audioCacheService.isTracked(url))
            {
              CacheItem localItem = this.activity.audioCacheService.getCacheItem(url);

              // A record marked downloaded whose file is gone, or that cannot be used without a
              // network, loses its flag. For example, a deleted file turns downloaded=true into
              // false and marks the task dirty.
              if(localItem.downloaded)
              {
                if(! (cachingAllowed && this.activity.isCachedFilePresent(url)))
                {
                  this.activity.audioCacheService.setDownloaded(url, false);
                  dirty = true;
                }
              }
              else if(localItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if(cachingAllowed && this.activity.isCachedFilePresent(url))
                {
                  this.activity.audioCacheService.setDownloaded(url, true);
                }
                else
                {
                  this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                }
                dirty = true;
              }

              CacheItem.CacheState state = localItem.state;

              // Queued items start downloading only when downloads are allowed and the item is
              // downloadable and not a live stream.
              if(downloadingAllowed && state == CacheItem.CacheState.QUEUED)
              {
                if(item.isDownloadable() && ! item.type.isLiveStream())
                {
                  this.activity.audioCacheService.startDownload(item.uri);
                }
              }
              else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
              {
                // If this URL isn't being used for the current audio service, tag it as stopped
                if(! from || ! isCurrent)
                {
                  this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
                  dirty = true;
                }
              }
            }

            // The current item's record follows the service: STREAMING or PLAYING while playing,
            // and PAUSED while paused.
            if(from && isCurrent)
            {
              if(this.activity.audioService.isPlaying())
              {
                if(this.activity.audioService.isStreaming())
                {
                  this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
                }
                else
                {
                  this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
                }
                dirty = true;
              }
              else if(this.activity.audioService.isPaused())
              {
                this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PAUSED);
                dirty = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags are brought in line; no playing or queued
          // states are touched.
          int count = this.activity.playlist.size();
          for(int i = 0; i < count && ! this.isCancelled(); i++)
          {
            AudioItem item = this.activity.playlist.getItem(i);
            if(item == null) { continue; }
            String url = item.uri;

            if(this.activity.audioCacheService.isTracked(url))
            {
              CacheItem localItem = this.activity.audioCacheService.getCacheItem(url);

              if(localItem.downloaded)
              {
                if(! (cachingAllowed && this.activity.isCachedFilePresent(url)))
                {
                  this.activity.audioCacheService.setDownloaded(url, false);
                  dirty = true;
                }
              }
              else if(localItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if(cachingAllowed && this.activity.isCachedFilePresent(url))
                {
                  this.activity.audioCacheService.setDownloaded(url, true);
                }
                else
                {
                  this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
                }
                dirty = true;
              }
            }
          }
        }

      }

      return Boolean.valueOf(dirty);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean dirty = (Boolean) result;

      // A cancelled task or one that changed nothing leaves the list alone, so no redraw happens
      // after onStop.
      if(! this.isCancelled() && dirty)
      {
        if(this.activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
          if(adapter != null)
            { adapter.notifyDataSetChanged(); }
        }
      }
    }
  }

  private void setAsSound(int type, int position)
  {
    // The request is recorded first, so the permission and settings callbacks can resume it with
    // the same type and track.
    this.pendingType = type;
    this.pendingTrack = position;
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // The storage permission is requested with the sound type (1, 2 or 3) as its request code,
        // so onRequestPermissionsResult can map the code back to a ringtone, notification or alarm
        // sound.
        this.showPermissionDialog
        (
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i)
            {
              switch(i)
              {
                case Dialog.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions
                  (
                    Radio7366.this,
                    new String[]
                    {
                      Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    Radio7366.this.pendingType
                  );
                  break;
                case Dialog.BUTTON_NEGATIVE:
                default:
                  // Declining clears the pending request, so a later grant through another path
                  // does not run a stale action.
                  Radio7366.this.pendingType = -1;
                  Radio7366.this.pendingTrack = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              Radio7366.this.pendingType = -1;
              Radio7366.this.pendingTrack = -1;
            }
          }
        );
      }
      else
      {
        ActivityCompat.requestPermissions
        (
          this,
          new String[]
          {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
          },
          type
        );
      }
      // The action continues only from onRequestPermissionsResult once the permission is answered.
      return;
    }

    // With the permission present the type is mapped directly: for example, 2 calls setTrackAs
    // with TYPE_NOTIFICATION. The pending request is then cleared.
    switch(type)
    {
      case 1:
        this.setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        this.setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        this.setTrackAs(position, RingtoneManager.TYPE_ALARM);
        break;
    }

    this.pendingType = -1;
    this.pendingTrack = -1;
  }

  @Override
  public void onRequestPermissionsResult
  (
    int requestCode,
    String permissions[],
    int[] grantResults
  )
  {
    // The request codes 1 to 3 are the sound types that setAsSound passed, and a grant sets
    // pendingTrack as that type. The pending fields are cleared after every result, granted or
    // not, and for every code.
    switch(requestCode)
    {
      case 1:
        {
          if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            this.setTrackAs(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
          }
        }
        break;
      case 2:
        {
          if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            this.setTrackAs(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
        break;
      case 3:
        {
          if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            this.setTrackAs(this.pendingTrack, RingtoneManager.TYPE_ALARM);
          }
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    this.pendingType = -1;
    this.pendingTrack = -1;
  }

  private void showToast(String message)
  {
    // Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
    // again.
    if(message != null && message.length() > 0)
    {
      if(toast == null)
        { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
      if(toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void playTrack(int position)
  {
    if(this.playlist != null)
    {
      // The playlist's current index is set before the service gets the playlist, so the service
      // starts from this track.
      this.playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

    // The item is fetched through the adapter by position; without an adapter item, or without a
    // service, nothing is played.
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if(item != null)
    {
      if(this.audioService != null)
      {
        this.audioService.setPlaylist(playlist);
        this.audioService.playerType = 3;
        // Auto-play is switched off before the explicit play action is sent; the TRACK_INDEX extra
        // names the track.
        this.audioService.setAutoPlay(false);

        Intent intent =
          new Intent
          (
            this.audioService.getPlayAction(), null,
            this,
            this.audioService.getClass()
          );
        intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
        // The play action goes through startService, so playback continues after this activity
        // unbinds in onStop.
        this.startService(intent);

        // Clearing the cached title view makes refreshPlaybackUi read the new now-playing text.
        this.trackTitle = null;

        // If not bound yet, the same play intent is used to bind, and onServiceConnected refreshes
        // the UI; otherwise it is refreshed here.
        if(! this.serviceBound)
        {
          this.serviceBinding = true;
          this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          this.refreshPlaybackUi();
        }
      }
    }
  }

  private void showPermissionDialog
  (
    String message,
    DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener
  )
  {
    // One click listener serves both buttons and tells them apart by the which argument; a
    // back-press or outside tap goes to the cancel listener instead.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private void savePosition()
  {
    if(this.layoutManager == null) { return; }

    // The first fully visible row is stored, with NO_POSITION stored as 0, so refreshPlaylistView
    // always gets a valid scroll target.
    int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if(firstVisible == RecyclerView.NO_POSITION) { firstVisible = 0; }

    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

    if(prefs == null) { return; }

    SharedPreferences.Editor editor = prefs.edit();

    if(editor == null) { return; }

    editor.putInt("listIndex", firstVisible);

    if(this.playlist != null)
    {
      // The player state and current index are stored as well; commit writes synchronously, so the
      // data is on disk before the activity can be killed.
      editor.putString("playerState", this.playlist.playerState.name());
      editor.putInt("currentTrack", this.playlist.getCurrentIndex());
    }

    editor.commit();
  }

  private void setTrackTitle(String trackTitle)
  {
    // statusText is updated even when the view cannot be found yet, so onSaveInstanceState still
    // keeps the latest text.
    this.statusText = trackTitle;
    if(this.trackTitle == null)
      { this.trackTitle = (TextView) findViewById(R.id.track_title); }
    if(this.trackTitle != null)
      { this.trackTitle.setText(trackTitle); }
  }

  private void setTimeText(String time)
  {
    // The time view is looked up on first use and cached; progressUpdater and the blink timer rely
    // on this cache.
    if(this.timeCurrent == null)
      { this.timeCurrent = (TextView) findViewById(R.id.time_current); }
    if(this.timeCurrent != null)
      { this.timeCurrent.setText(time); }
  }

  private void startBlinking()
  {
    if(this.blinkTimer != null)
      { this.blinkTimer.start(); }
  }

  private void stopBlinking()
  {
    // Stopping also forces the text visible, since the last tick may have left it hidden; nothing
    // happens while the view is not yet cached.
    if(this.blinkTimer != null && this.timeCurrent != null)
    {
      this.blinkTimer.stop();
      this.timeCurrent.setVisibility(View.VISIBLE);
    }
  }

  private void updatePlayButtons(boolean isPlaying)
  {
    // Shows exactly one of the two buttons. The pause button appears only when playing is reported
    // and the service plays this playlist, so a service playing another list still shows play
    // here.
    boolean isPlayingThis = isPlaying && this.isPlayingThisPlaylist();

    if(this.playButton == null)
      { this.playButton = (ImageButton) this.findViewById(R.id.play); }
    if(this.playButton != null)
    {
      int visibility = isPlayingThis ? View.GONE : View.VISIBLE;
      this.playButton.setVisibility(visibility);
    }

    if(this.pauseButton == null)
      { this.pauseButton = (ImageButton) this.findViewById(R.id.pause); }
    if(this.pauseButton != null)
    {
      int visibility = isPlayingThis ? View.VISIBLE : View.GONE;
      this.pauseButton.setVisibility(visibility);
    }
  }

  private void refreshPlaybackUi()
  {
    if(this.audioService != null)
    {
      // Only this playlist's playback is shown. The title is set only while no title view is
      // cached, so a newer broadcast text is not overwritten, and a position of -1 shows as 0:00.
      if(isPlayingThisPlaylist())
      {
        if(this.audioService.hasCurrentTrack())
        {
          if(this.trackTitle == null)
            { this.setTrackTitle(this.audioService.getNowPlayingText()); }
          int seekPos = this.audioService.getPosition();
          this.setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
          // While playing, progressUpdater is posted for one second later and keeps rescheduling
          // itself from there.
          if(this.audioService.isPlaying() && this.timeCurrent != null)
            { this.timeCurrent.postDelayed(progressUpdater, 1000L); }
        }
        else
          { this.setTimeText("0:00"); }
        this.updatePlayButtons(this.audioService.isPlaying());
      }
    }
  }

  /**
   * Updates the position once a second and reposts itself only while the service reports playing,
   * so the loop ends by itself on pause or stop. It uses the seek bar when present and the time
   * text otherwise.
   */
  private Runnable progressUpdater =
    new Runnable()
    {
      @Override
      public final void run()
      {
        if(Radio7366.this.audioService != null)
        {
          if(Radio7366.this.seekBar != null)
          {
            int seekPos = Radio7366.this.audioService.getPosition();
            // A position of -1 means none is known and shows as 0:00.
            if(seekPos != -1)
            {
              Radio7366.this.seekBar.setProgress(seekPos);
              Radio7366.this.setTimeText(TimeFormatter.format(seekPos));
            }
            else
            {
              Radio7366.this.seekBar.setProgress(seekPos);
              Radio7366.this.setTimeText("0:00");
            }
            if(Radio7366.this.audioService.isPlaying())
              { Radio7366.this.seekBar.postDelayed(Radio7366.this.progressUpdater, 1000L); }
          }
          else
          {
            isTimeDisplayEnabled();
            int seekPos = Radio7366.this.audioService.getPosition();
            if(seekPos != -1)
              { Radio7366.this.setTimeText(TimeFormatter.format(seekPos)); }
            else
              { Radio7366.this.setTimeText("0:00"); }
            if(Radio7366.this.audioService.isPlaying())
              { Radio7366.this.timeCurrent.postDelayed(Radio7366.this.progressUpdater, 1000L); }
          }
        }
      }
    };

  private String nowPlayingText(AudioItem item)
  {
    // Uses the title, or else the URI, or else "". Any album, artist and year are added in
    // parentheses, and remote items get their URI appended; the result goes into the listening_to
    // string.
    String item_title = "";
    if(item != null)
    {
      item_title = item.title;
      if(item_title == null || item_title.length() == 0)
      {
        item_title = item.uri;
        if(item_title == null || item_title.length() == 0)
          { item_title = ""; }
        else
          { item_title = item.uri; }
      }
      else
      {
        String item_album = item.album;
        String item_artist = item.artist;
        String item_year = item.year;
        boolean has_album = item_album != null && item_album.length() > 0;
        boolean has_artist = item_artist != null && item_artist.length() > 0;
        boolean has_year = item_year != null && item_year.length() > 0;
        // The parts present are joined with ", ": for example, title "Morning", no album, artist
        // "Band" and year "1999" give "Morning (Band, 1999)". A title taken from the URI gets no
        // parentheses.
        if(has_album || has_artist || has_year)
        {
          item_title += " (";
          if(has_album)
          {
            item_title += item_album;
            if(has_artist)
              { item_title += ", " + item_artist; }
            if(has_year)
              { item_title += ", " + item_year; }
          }
          else if(has_artist)
          {
            item_title += item_artist;
            if(has_year)
              { item_title += ", " + item_year; }
          }
          else if(has_year)
          {
            item_title += item_year;
          }
          item_title += ")";
        }
        if(item.isRemote())
        {
          if(item_title.length() > 0)
            { item_title += " "; }
          item_title += item.uri;
        }
      }
    }
    return getString(R.string.listening_to, item_title);
  }

  private boolean isPhoneCapable()
  {
    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as capable; only a device reporting PHONE_TYPE_NONE is
    // refused, which hides the ringtone entry and blocks setting a ringtone.
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void setTrackAs(int position, int type)
  {
    // Checks run in order: external storage mounted, a playlist present, a valid index, not a live
    // stream, and a phone for ringtones. Each failure shows its own long toast.
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if(this.playlist != null)
      {
        AudioItem item = null;
        if(this.playlist.isValidIndex(position))
          { item = this.playlist.getItem(position); }
        if(item != null)
        {
          if(item.type.isLiveStream())
          {
            Toast.makeText
            (
              this,
              getString
              (
                R.string.unable_to_set_live_stream,
                this.getTypeName(type)
              ),
              Toast.LENGTH_LONG
            ).show();
          }
          else if(! this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText
            (
              this,
              R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG
            ).show();
          }
          else
          {
            // The item, the playlist folder and the RingtoneManager type are handed to
            // SetRingtoneService, which does the actual work.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
          }
        }
        else
        {
          Toast.makeText
          (
            this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG
          ).show();
        }
      }
      else
      {
        Toast.makeText
        (
          this,
          R.string.error_no_playlist,
          Toast.LENGTH_LONG
        ).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String getTypeName(int type)
  {
    // Only the three RingtoneManager types used in this class are accepted; any other value throws
    // IllegalArgumentException.
    switch(type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    boolean handled = false;

    // The share text prefers the service's current track, built from its now-playing text unless
    // that is no_track, plus the URI for remote items. It then falls back to the playlist's
    // current item, and finally to the app name.
    if(id == R.id.share)
    {
      String text = "";

      if(this.audioService != null && this.audioService.hasCurrentTrack())
      {
        String title = this.audioService.getNowPlayingText();
        if
        (
          title != null && title.length() > 0 &&
          ! title.equals(getString(R.string.no_track))
        )
        {
          text = this.getString(R.string.listening_to, title);
        }
        AudioItem item1 = this.audioService.getCurrentItem();
        if(item1 != null && item1.isRemote())
        {
          if(text.length() > 0) { text += " "; }
          text += item1.uri;
        }
      }
      else if(this.playlist != null && this.playlist.getCurrentIndex() != -1)
      {
        text = this.nowPlayingText(this.playlist.getCurrentItem());
      }

      if(text.length() == 0)
      {
        text = getString(R.string.listening_to, AppResources.getAppName(this, this.themeIndex));
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);

      handled = true;
    }
    else if(id == R.id.shuffle_mode_on)
    {
      // The shuffle items leave handled false, so super.onOptionsItemSelected also gets them after
      // the mode is set.
      Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
      this.setShuffleMode(newMode, null);
    }
    else if(id == R.id.shuffle_mode_off)
    {
      Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
      this.setShuffleMode(newMode, null);
    }
    else if(id == R.id.repeat_mode_off)
    {
      // The repeat items count as handled only when a playlist exists; otherwise they pass to the
      // superclass.
      if(this.playlist != null)
      {
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        this.setRepeatMode(newRepeatMode, null);
        handled = true;
      }
    }
    else if(id == R.id.repeat_mode_single)
    {
      if(this.playlist != null)
      {
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
        this.setRepeatMode(newRepeatMode, null);
        handled = true;
      }
    }
    else if(id == R.id.repeat_mode_all)
    {
      if(this.playlist != null)
      {
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
        this.setRepeatMode(newRepeatMode, null);
        handled = true;
      }
    }
    else if(id == R.id.goto_current_track)
    {
      Toast.makeText
      (
        this,
        R.string.no_current_track,
        Toast.LENGTH_LONG
      ).show();
      handled = true;
    }
    else if(id == R.id.stop)
    {
      if(audioService != null)
      {
        // Stopping goes to the service as a start command, whether the service is playing this
        // playlist or not.
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
    }
    else if(id == R.id.refresh)
    {
      // The scroll position is saved before the expansion replaces the playlist, so
      // refreshPlaylistView can restore it afterwards.
      this.savePosition();
      this.expandPlaylist();
      eventName();
      getActivityTitleForAnalytics();
      handled = true;
    }

    if(! handled)
    {
      if(super.onOptionsItemSelected(item)) { return true; }
      return false;
    }

    return true;
  }

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement)
  {
    // The mode goes to both the activity's and the service's playlist objects, which may be the
    // same instance, and is persisted under PLAYLIST_MODE.
    if(this.playlist != null) { this.playlist.shuffleMode = shuffleMode; }

    Playlist audioServicePlaylist = null;
    if(this.audioService != null) { audioServicePlaylist = this.audioService.getPlaylist(); }
    if(audioServicePlaylist != null) { audioServicePlaylist.shuffleMode = shuffleMode; }

    SharedPreferences prefs = getPrefs();
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(shuffleModePrefKey, shuffleMode.name());
        editor.commit();
      }
    }

    if(announcement != null && announcement.length() > 0)
      { this.showToast(announcement); }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement)
  {
    // The service is set through its own setter, and the local playlist field is updated too; the
    // name is persisted under REPEAT_MODE.
    if(this.audioService != null)
      { this.audioService.setRepeatMode(repeatMode); }
    if(this.playlist != null)
      { this.playlist.repeatMode = repeatMode; }

    SharedPreferences prefs = getPrefs();
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString(repeatModePrefKey, repeatMode.name());
        editor.commit();
      }
    }

    if(announcement != null && announcement.length() > 0)
      { this.showToast(announcement); }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is forced to show as an always-visible action with its icon; when sharing is
    // off it is removed from the menu.
    if(this.shareMenuEnabled)
    {
      MenuItem item = menu.findItem(R.id.share);
      if(item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if(item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }

    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // refreshItem is captured here, and a spinner requested before the menu existed is started
    // now; without the refresh action the item is removed and refreshItem cleared.
    if(this.needRefreshAction)
    {
      this.refreshItem = menu.findItem(R.id.refresh);
      if(this.progressWhenReady) { this.startRefresh(); }
    }
    else
    {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onClick(View v)
  {
    if(v != null)
    {
      int id = v.getId();

      if(id == R.id.play)
      {
        // The play button always hands this playlist to the service and plays its current index,
        // or 0 without a playlist, with player type 3.
        if(this.audioService != null)
        {
          this.audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
          startService(intent);

          eventName();
          getActivityTitleForAnalytics();
        }
      }
      else if(id == R.id.pause)
      {
        if(this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if(id == R.id.stop)
      {
        if(this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
      }
      else if(id == R.id.prev)
      {
        // When the service plays this list, previous goes to the service; otherwise only the local
        // index moves and the rows are redrawn, without playing anything.
        if(this.isPlayingThisPlaylist())
        {
          Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if(this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) { adapter.notifyDataSetChanged(); }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(id == R.id.next)
      {
        if(this.isPlayingThisPlaylist())
        {
          Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        else if(this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null) { adapter.notifyDataSetChanged(); }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(id == R.id.indicator_shuffle)
      {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new mode
        // in a toast.
        if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          { this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); }
        else
          { this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); }
      }
      else if(id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example,
        // pressing it from ONE_TRACK selects ALL_TRACKS and shows repeating_all_songs.
        switch(repeatMode)
        {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public void onItemClick(int itemIndex)
  {
    // Negative indexes are ignored, so nothing starts from an invalid row.
    if(itemIndex < 0) { return; }

    Radio7366.this.playTrack(itemIndex);
    {
      eventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the playlist position used in menu.add, and the group id selects the action;
    // the superclass gets id -1 and any unknown group.
    int itemId = item.getItemId();
    if(itemId == -1)
      { return super.onContextItemSelected(item); }

    int groupId = item.getGroupId();

    Intent intent = null;

    switch(groupId)
    {
      case 6:
        {
          if(this.playlist != null)
          {
            // Track info stores the item and shows the progress dialog; onPrepareDialog for dialog
            // 3 then starts the fetch.
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null)
            {
              audioItem.type.isLiveStream();
              pendingTrackItem = audioItem;
              this.showDialog(3);
            }
          }
        }
        break;
      case 1:
        if(this.ringtoneEnabled)
        {
          // The sound actions go straight to setAsSound when system settings are writable, and
          // otherwise first send the user to the write-settings screen.
          if(this.canWriteSettings())
          {
            this.setAsSound(1, itemId);
          }
          else
          {
            this.requestWriteSettingsPermission(1, itemId);
          }
        }
        break;
      case 2:
        if(this.notificationEnabled)
        {
          if(this.canWriteSettings())
          {
            this.setAsSound(2, itemId);
          }
          else
          {
            this.requestWriteSettingsPermission(2, itemId);
          }
        }
        break;
      case 3:
        if(this.alarmEnabled)
        {
          if(this.canWriteSettings())
          {
            this.setAsSound(3, itemId);
          }
          else
          {
            this.requestWriteSettingsPermission(3, itemId);
          }
        }
        break;
      case 4:
        if(this.shareEnabled)
        {
          if(this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null)
            {
              String title = this.nowPlayingText(audioItem);
              // nowPlayingText never returns an empty string, since it always wraps the title in
              // listening_to; the app-name fallback covers that case anyway.
              if(title.length() == 0)
                { title = getString(R.string.listening_to, AppResources.getAppName(this, this.themeIndex)); }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else
            {
              Toast.makeText
              (
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG
              ).show();
            }
          }
          else
          {
            Toast.makeText
            (
              this,
              R.string.error_no_playlist,
              Toast.LENGTH_LONG
            ).show();
          }

          if(intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      case 12:
        {
          if(this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(itemId);
            // Items that cannot be downloaded, and live streams, are skipped; a bound cache
            // service starts the download directly, otherwise a DOWNLOAD intent with AUTOPLAY
            // false goes to AudioCacheService.
            if
            (
              audioItem == null ||
              ! audioItem.isDownloadable() ||
              audioItem.type.isLiveStream()
            )
            {
              break;
            }

            if(audioCacheService != null)
            {
              audioCacheService.startDownload(audioItem.uri);
            }
            else
            {
              intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        {
          if(this.playlist != null && audioCacheService != null)
          {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null)
              { audioCacheService.cancelDownload(audioItem.uri); }
          }
        }
        break;
      case 11:
        {
          if(this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if
            (
              audioItem == null ||
              ! audioItem.isDownloadable() ||
              audioItem.type.isLiveStream()
            )
            {
              break;
            }

            // Separate request codes keep the play PendingIntent and the nested playlist-load
            // PendingIntent from replacing each other.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String key = audioItem.title;
            Intent autoplayIntent =
              new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
            autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", itemId);
            autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
            if(currentPlaylist != null)
              { autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", currentPlaylist.id); }
            autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio7366_PlaylistManager.getActionPrefix());
            if(key != null && ! key.isEmpty())
              { autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", key); }

            Intent playlistItemLoadIntent =
              Radio7366_PlaylistManager.createLoadIntent
              (
                this,
                "Radio7366_playlist.json"
              );

            // The nested PendingIntent lets the play step reload Radio7366_playlist.json through
            // the manager before playing the downloaded track.
            autoplayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistItemLoadIntent, 0));

            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
            if(autoPlayIntent != null)
            {
              if(audioCacheService != null)
              {
                // Downloads with auto-play: when the file is ready, the cache side fires
                // autoPlayIntent, which plays this item by index and playlist id.
                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
              }
              else
              {
                intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", autoPlayIntent);
                this.startService(intent);
              }
              eventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText
              (
                this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG
              ).show();
            }
          }
        }
        break;
      case 14:
      case 15:
        {
          this.playTrack(itemId);
        }
        {
          eventName();
          getActivityTitleForAnalytics();
        }
        break;
      case 16:
        {
          // Pause is sent only when the service is on this playlist and the chosen row is its
          // current track; stop below uses the same rule.
          if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
          {
            this.audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          }
        }
        break;
      case 17:
        {
          if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
          {
            this.audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(intent);
          }
        }
        break;
      case 18:
        {
          boolean dirty = false;

          if
          (
            this.audioService != null &&
            this.playlist != null
          )
          {
            // For the current track the service is reset as well as its stored progress; for any
            // other track only the cache progress goes back to 0. The rows redraw only if
            // something changed.
            if
            (
              this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
              this.playlist.isCurrentIndex(itemId)
            )
            {
              this.audioService.playerType = 3;
              this.audioService.setAutoPlay(false);
              this.audioService.reset();

              if(this.audioCacheService != null)
              {
                this.audioCacheService.updateProgress(this.playlist.getItemUri(itemId), 0);
              }
              dirty = true;
            }
            else
            {
              if(this.audioCacheService != null)
              {
                this.audioCacheService.updateProgress(this.playlist.getItemUri(itemId), 0);
                dirty = true;
              }
            }

            if(dirty)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if(adapter != null)
                { adapter.notifyDataSetChanged(); }
            }
          }
        }
        break;
      case 19:
        {
          if(this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if(audioItem != null)
            {
              // Deletes the cached file through the bound service, or otherwise sends a DELETE
              // intent to AudioCacheService.
              if(audioCacheService != null)
              {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
              else
              {
                intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if(this.playlist == null)
      { return; }

    // The group ids here match the cases in onContextItemSelected, and each entry's item id is the
    // row position; invalid positions get no menu.
    if(this.playlist.isValidIndex(position))
    {
      AudioItem audioItem = this.playlist.getItem(position);

      if(audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone-capable device, unlike the notification and alarm
      // entries.
      if(this.ringtoneEnabled && this.isPhoneCapable())
        { menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone); }
      if(this.notificationEnabled)
        { menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound); }
      if(this.alarmEnabled)
        { menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound); }
      if(this.shareEnabled)
        { menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share); }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch(id)
    {
      case 2: // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        // Dialog 2 is created once and reused by showDialog until removeDialog; its content is
        // filled in onPrepareDialog each time it is shown.
        this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        AlertDialog dialog =
          new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(this.trackInfoView)
          .setPositiveButton
          (
            android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick
              (
                final DialogInterface dialogInterface,
                final int i
              )
              {
                // Both closing paths clear showingTrackInfo, so the dialog is not shown again
                // after recreation.
                Radio7366.this.showingTrackInfo = false;
              }
            })
          .setOnCancelListener
          (
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialogInterface)
              {
                Radio7366.this.showingTrackInfo = false;
              }
            }
          )
          .create();

        return dialog;
      case 3:
        // Dialog 3 is an indeterminate progress shown while info is fetched; cancelling it stops
        // the fetch and removes the dialog, so the next request creates a fresh one.
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener
        (
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              if(Radio7366.this.trackInfoTask != null)
              {
                Radio7366.this.trackInfoTask.cancel(true);
                Radio7366.this.trackInfoTask = null;
                Radio7366.this.pendingTrackItem = null;
                Radio7366.this.removeDialog(3);
              }
            }
          }
        );
        return progress;
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if(id == 2) // Track info
    {
      // Fills the dialog from the trackInfo fields on every showing; the title always shows,
      // falling back to track_has_no_title, while each empty optional field hides its heading,
      // divider and text together.
      if(showingTrackInfo && trackInfoView != null)
      {
        // Title (required)

        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if(textView != null)
          { textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)); }

        // Artist (optional)

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
        {
          if(heading != null)
            { heading.setVisibility(View.VISIBLE); }
          if(line != null)
            { line.setVisibility(View.VISIBLE); }
          if(textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading != null)
            { heading.setVisibility(View.GONE); }
          if(line != null)
            { line.setVisibility(View.GONE); }
          if(textView != null)
            { textView.setVisibility(View.GONE); }
        }

        // Album (optional)

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
        {
          if(heading != null)
            { heading.setVisibility(View.VISIBLE); }
          if(line != null)
            { line.setVisibility(View.VISIBLE); }
          if(textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading != null)
            { heading.setVisibility(View.GONE); }
          if(line != null)
            { line.setVisibility(View.GONE); }
          if(textView != null)
            { textView.setVisibility(View.GONE); }
        }

        // Year (optional)

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
        {
          if(heading != null)
            { heading.setVisibility(View.VISIBLE); }
          if(line != null)
            { line.setVisibility(View.VISIBLE); }
          if(textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading != null)
            { heading.setVisibility(View.GONE); }
          if(line != null)
            { line.setVisibility(View.GONE); }
          if(textView != null)
            { textView.setVisibility(View.GONE); }
        }

        // Shoutcast info (optional)

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
        {
          if(heading != null)
            { heading.setVisibility(View.VISIBLE); }
          if(line != null)
            { line.setVisibility(View.VISIBLE); }
          if(textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if(heading != null)
            { heading.setVisibility(View.GONE); }
          if(line != null)
            { line.setVisibility(View.GONE); }
          if(textView != null)
            { textView.setVisibility(View.GONE); }
        }

        // Description (optional)

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
        {
          if(heading != null)
            { heading.setVisibility(View.VISIBLE); }
          if(line != null)
            { line.setVisibility(View.VISIBLE); }
          if(textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // The saved scroll offset is applied in a post, after the dialog's layout, since
            // scrolling before layout has no effect; it is restored only when a description is
            // shown.
            final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if(sv != null)
            {
              sv.post
              (
                new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    sv.scrollTo(0, Radio7366.this.trackInfoScrollY);
                  }
                }
              );
            }
          }
        }
        else
        {
          if(heading != null)
            { heading.setVisibility(View.GONE); }
          if(line != null)
            { line.setVisibility(View.GONE); }
          if(textView != null)
            { textView.setVisibility(View.GONE); }
        }

        return;
      }
    }
    else if(id == 3) // Getting track info
    {
      final AudioItem item = this.pendingTrackItem;
      if(item != null)
      {
        // Live streams are fetched only when their address differs from the last failed one; for a
        // failed address the dialog opens at once with empty stream info.
        if(item.type.isLiveStream())
        {
          if(this.isNewHtml(item.uri))
          {
            this.pendingTrackItem = item;

            StreamInfoTask.FetchListener callback =
              new StreamInfoTask.FetchListener()
              {
                @Override
                public final void onStreamInfo(StreamInfo info)
                {
                  Radio7366.this.showTrackInfo(item, info);
                }

                @Override
                public final void onError(String url, int code)
                {
                  // Remember the failing address so it is not fetched again
                  Radio7366.this.lastBadHtml = item.uri;
                  Radio7366.this.showTrackInfo(item, StreamInfo.empty());
                }
              };

            // The task is kept in trackInfoTask so cancelling the progress dialog or destroying
            // the activity can stop it.
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }

          this.showTrackInfo(item, StreamInfo.empty());
          return;
        }

        this.pendingTrackItem = item;

        TrackInfoListener assetInfoCallback =
          new TrackInfoListener()
          {
            @Override
            public final void onTrackInfo
            (
              final TrackInfo info
            )
            {
              // No tags read: the error path below.
              if(info == null)
              {
                this.onError(item, null);
                return;
              }
              // The fetch is finished, so the task and item are cleared before the dialog switch
              // is posted to the handler's thread.
              Radio7366.this.trackInfoTask = null;
              Radio7366.this.pendingTrackItem = null;
              if(Radio7366.this.handler != null)
              {
                Radio7366.this.handler.post
                (
                  new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      Radio7366.this.removeDialog(3);
                      Radio7366.this.trackInfoTitle = item.title;
                      Radio7366.this.trackInfoArtist = info.artist;
                      Radio7366.this.trackInfoAlbum = info.album;
                      Radio7366.this.trackInfoYear = info.year;
                      // Tag results carry no stream data, so the stream section stays empty and
                      // the description comes from the item.
                      Radio7366.this.trackInfoShoutcast = "";
                      Radio7366.this.trackInfoDescription = item.description;
                      Radio7366.this.trackInfoScrollY = 0;
                      Radio7366.this.showingTrackInfo = true;
                      Radio7366.this.showDialog(2);
                    }
                  }
                );
              }
            }

            // Any failure, including a null info, shows the dialog with the title and description
            // only.
            public final void onError(AudioItem audioItem, Throwable caught)
            {
              Radio7366.this.showTrackInfo(audioItem, StreamInfo.empty());
            }
          };

        if(item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(assetInfoCallback);
          this.trackInfoTask = assetTask;
          try
          {
            String path = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // The asset path is the playlist folder plus "/" plus the URI when the folder is
            // non-empty: folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
            String assetPath =
              folder != null &&
              ! "".equals(folder) ?
                folder + "/" + path:
                path;

            // openFd throws IOException when the asset cannot be opened; that path clears the
            // fetch and shows the dialog with empty info.
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          }
          catch(IOException e)
          {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if(this.handler != null)
            {
              this.handler.post
              (
                new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Radio7366.this.showTrackInfo(item, StreamInfo.empty());
                  }
                }
              );
            }
            return;
          }
        }

        // Items that are neither live streams nor assets have their tags fetched remotely with the
        // same callback.
        RemoteInfoTask remoteTask = new RemoteInfoTask(assetInfoCallback);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }

      // With no item to fetch, the progress dialog is just removed, through the handler like the
      // other paths.
      if(this.handler != null)
      {
        this.handler.post
        (
          new Runnable()
          {
            @Override
            public final void run()
            {
              Radio7366.this.removeDialog(3);
            }
          }
        );
      }
    }
  }

  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    // The fetch state is cleared at once; the dialog switch is posted, so it runs on the handler's
    // thread even when called from a fetch callback.
    this.trackInfoTask = null;
    this.pendingTrackItem = null;

    if(this.handler != null)
    {
      this.handler.post
      (
        new Runnable()
        {
          @Override
          public final void run()
          {
            // The progress dialog is removed before the info dialog is shown, and the scroll
            // offset is reset so a new result opens at the top.
            Radio7366.this.removeDialog(3);
            Radio7366.this.setTrackInfo(item, info);
            Radio7366.this.trackInfoScrollY = 0;
            Radio7366.this.showingTrackInfo = true;
            Radio7366.this.showDialog(2);
            Radio7366.this.isNewHtml(item.uri);
          }
        }
      );
    }
  }

  /**
   * Used by the track info helpers: drops the finished fetch, as showTrackInfo does.
   */
  void clearTrackInfo()
  {
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
  }

  /**
   * Used by the track info helpers: a new info dialog opens scrolled to the top.
   */
  void prepareTrackInfoDialog()
  {
    this.trackInfoScrollY = 0;
  }

  /**
   * Used by the track info helpers. onPrepareDialog fills the dialog's views from the trackInfo
   * fields when dialog 2 is shown, so nothing is left to do here.
   */
  void updateTrackInfoViews()
  {
  }

  private void setTrackInfo(AudioItem item, StreamInfo info)
  {
    String shoutcastInfo;

    // Stream info is used only when it is not the shared empty instance, compared by reference.
    if(info != null && info != StreamInfo.empty())
    {
      String eol = System.getProperty("line.separator");

      String streamTitle = info.getSongTitle();
      // A song title is placed under the station title after a blank line; for example "Station"
      // and "Tune" give "Station", an empty line, then "Tune".
      this.trackInfoTitle = streamTitle.length() > 0 ? item.title + eol + eol + streamTitle: item.title;

      // Five lines: online or offline by a non-zero status, current and unique listeners, peak
      // listeners, maximum listeners and bitrate, each from its string resource.
      shoutcastInfo =
        getString
        (
          info.status != 0 ?
            R.string.metadata_status_online:
            R.string.metadata_status_offline
        ) +
        eol +
        getString
        (
          R.string.metadata_current_listeners,
          Integer.valueOf(info.currentListeners),
          Integer.valueOf(info.uniqueListeners)
        ) +
        eol +
        getString
        (
          R.string.metadata_peak_listeners,
          Integer.valueOf(info.peakListeners)
        ) +
        eol +
        getString
        (
          R.string.metadata_max_listeners,
          Integer.valueOf(info.maxListeners)
        ) +
        eol +
        getString
        (
          R.string.metadata_bitrate,
          Integer.valueOf(info.bitrate)
        );
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastInfo = "";
    }

    this.trackInfoShoutcast = shoutcastInfo;
    // Stream info has no tags, so the artist, album and year are blanked and their sections hide
    // in onPrepareDialog.
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  private boolean isNewHtml(String html)
  {
    // False for a null address or for the last address that failed, so that address is not fetched
    // again.
    return html != null && ! html.equals(this.lastBadHtml);
  }

  private void requestWriteSettingsPermission(int type, int pos)
  {
    // The request is recorded before the dialog, so onActivityResult can resume it after the
    // settings screen.
    this.pendingType = type;
    this.pendingTrack = pos;

    this.showPermissionDialog
    (
      this.getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int i)
        {
          switch(i)
          {
            case Dialog.BUTTON_POSITIVE:
              // Opens the system write-settings page for this app's package; the result returns to
              // onActivityResult under WRITE_SETTINGS_PERMISSION.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
              Radio7366.this.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
              break;
            case Dialog.BUTTON_NEGATIVE:
            default:
              Radio7366.this.pendingType = -1;
              Radio7366.this.pendingTrack = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Radio7366.this.pendingType = -1;
          Radio7366.this.pendingTrack = -1;
        }
      }
    );
  }

  private void applyColors(int tint)
  {
    // A tint of -1 asks for the toolbar theme's text colour; if the theme attribute is missing,
    // toolbarTint keeps its previous value.
    if(tint == - 1)
    {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeResId != 0)
      {
        tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        this.toolbarTint = tint;
      }
    }
    else
    {
      this.toolbarTint = tint;
    }

    // The accent defaults to the tint and comes from the toolbar theme when it is available.
    int accent = this.toolbarTint;
    {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeResId != 0)
      {
        accent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarTint);
      }
    }
    this.toolbarAccent = accent;

    ImageView img = (ImageView) this.findViewById(R.id.play);
    if(img != null)
    {
      // SRC_IN replaces the icon's colour while keeping its shape, so play, pause and stop take
      // the tint exactly; the title and time text use the same colour.
      img.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    img = (ImageView) this.findViewById(R.id.pause);
    if(img != null)
    {
      img.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) this.findViewById(R.id.track_title);
    if(textView != null)
    {
      textView.setTextColor(this.toolbarTint);
    }

    textView = (TextView) this.findViewById(R.id.time_current);
    if(textView != null)
    {
      textView.setTextColor(this.toolbarTint);
    }

    img = (ImageView) this.findViewById(R.id.stop);
    if(img != null)
    {
      img.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onToolbarSwatchReady(int color, int titleTextColor)
  {
    // A colour of -1 leaves the controls' background as it is; any other value is stored and
    // painted behind the controls.
    if(color != - 1)
    {
      this.toolbarColor = color;
      LinearLayout llayout = (LinearLayout) this.findViewById(R.id.music_controls);
      if(llayout != null)
      {
        llayout.setBackgroundColor(this.toolbarColor);
      }
    }

    // The title text colour becomes the tint, and a value of -1 makes applyColors fall back to the
    // theme colour.
    this.applyColors(titleTextColor);
  }

}
