/*
 * Runs the list screen for one radio playlist and controls a shared AudioService through start
 * intents and a bound connection. An expandable playlist is loaded, expanded and saved by
 * Radio31894_PlaylistManager, which answers with local broadcasts; applyPlaylistLoaded and
 * applyPlaylistExpanded then pass the list to the service through adoptPlaylist. Service
 * broadcasts update the control bar, and context-menu group ids select playback, ringtone, share,
 * download and cache actions. Track info uses two managed dialogs: preparing the loading dialog
 * starts a fetch, and showTrackInfo swaps in the info dialog on the main thread. onStart binds and
 * registers receivers, and onStop undoes both.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

// Music activity for Radio31894

public class Radio31894 extends MivorioActivity
implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();	// helper to determine if Settings should be a sibling or child

	// Dialog ids
	private static final int TRACK_INFO = 2;
	/**
	 * TRACK_INFO (2) and LOADING_TRACK_INFO (3) are managed dialog ids. showDialog, removeDialog,
	 * onCreateDialog and onPrepareDialog all switch on them. removeDialog drops the cached dialog,
	 * so the next showDialog with that id builds it again from onCreateDialog.
	 */
	private static final int LOADING_TRACK_INFO = 3;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * This screen's playlist. After onServiceConnected or adoptPlaylist it can be the very
	 * instance the service holds, so a change to its current index, repeat or shuffle mode is then
	 * seen by the service as well.
	 */
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistLoadTask pendingLoader;
	/**
	 * Cancelled and cleared in onStop. Its background loop checks isCancelled on every track, and
	 * onPostExecute redraws only when it was not cancelled.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated in onCreateDialog for TRACK_INFO and read by onPrepareDialog and
	 * onSaveInstanceState. It stays null until the info dialog is first created, which is why both
	 * readers check it.
	 */
	private View trackInfoView;
	/**
	 * True while the info dialog should be on screen. It is saved and restored across recreation,
	 * and onPrepareDialog fills the dialog's views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical offset of the description scroll view. It is captured only while the dialog is
	 * showing, restored in onCreate (0 when absent), and reset to 0 whenever a new dialog is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are what the info dialog displays. applyTrackInfo fills them,
	 * onSaveInstanceState saves them, and in onPrepareDialog a null or empty value hides that row,
	 * except the title, which falls back to a placeholder.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. The context menu sets it before the loading dialog
	 * opens, showTrackInfo and a cancel clear it, and it is saved in the instance state so a
	 * recreated activity starts the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch, which may be a StreamInfoTask, AssetInfoTask or RemoteInfoTask. It
	 * is kept so the loading dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask currentTask;
	/**
	 * volatile because the track info listener writes it and the UI thread reads it.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must load or
	 * expand. It chooses between the two paths in onCreate, and it gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 plays as soon as both the playlist and the service are ready. onCreate
	 * sets it false; onServiceConnected and refreshPlaylistAdapter clear it once it has been
	 * handled.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * refreshAnimating holds a spinner request made before the refresh menu item existed.
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all. Both
	 * are saved in the instance state.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	/**
	 * -1 until onCreate replaces it with AppResources.getThemeId. It is passed to getAppName when
	 * the share text falls back to naming the app.
	 */
	int themeColor = -1;
	private int toolbarColor;
	
	// Services
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only when both are false, so a bind still in progress is not
	 * repeated; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound = false;
	
	// Permissions
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * -1 means no pending request. Both values are set and cleared together.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Feature switches for the context menu. The three sound options start false and sharing
	 * starts true. onCreateItemContextMenu checks them when adding entries, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;
	/**
	 * When true the share action is pinned to the toolbar with its icon; when false it is removed
	 * from the options menu.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on each blinker tick, so the time view alternates between visible and invisible
	 * while paused.
	 */
	private boolean timeVisible = false;
	/**
	 * The default 0xdfffffff is white with alpha 0xdf, 223 of 255 or about 87% opaque.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Becomes the toolbar theme's accent when that theme is found, and stays equal to textColor
	 * otherwise; applyThemeColors computes both.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Cached view lookups. Each helper looks its view up again when the field is null, so onStop
	 * can null them to force fresh lookups in the current view tree.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private Toast toast = null;
	/**
	 * The last text passed to setTrackTitle. It is saved under StatusText, restored in onCreate,
	 * and compared with the no-track placeholder when playback stops.
	 */
	private String statusText;
	/**
	 * A Handler created without a Looper binds to the thread that constructs the activity, the
	 * main thread, so runnables posted to it can change dialogs.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Filled from the default display in onCreate; it stays -1 when no display is returned.
	 */
	private int screenRotation = -1;
	/**
	 * -1 means no track was requested through the launch intent.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Read again from PodcastPreferences in every onStart, so a change made on another screen
	 * applies when this one returns.
	 */
	private PlayerType streamPreference = PlayerType.STREAM;
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate. Each key is written in one and read
	 * in the other, so renaming one loses any value saved under the old name.
	 */
	private static final String STATE_REFRESH_ANIMATING = "StartProgressWhenActionReady";
	private static final String STATE_NEEDS_REFRESH = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_GETTING_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

	private static final String STATE_TRACK_INFO_STATUS = "StatusText";
	
	/**
	 * Keys in this activity's private preferences, written by savePlaylistState. LIST_INDEX is
	 * read back by refreshPlaylistAdapter to restore the scroll position.
	 */
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * The one file name used for loading, saving and expanding this screen's playlist.
	 */
	private static final String PLAYLIST_JSON = "Radio31894_playlist.json";
	/**
	 * Name of the shared preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices
	 * written by applyShuffleMode and applyRepeatMode.
	 */
	protected static final String AUDIO_PREFS = "com.mivorio.dev130378.app146358.AudioActivity";

	/**
	 * Launch intent extras. AUTOPLAY_TRACK carries a track index to play once the playlist and
	 * service are ready; it is read only on a fresh start, not after a restore.
	 */
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";
	
	// True when the audio service is using this activity's playlist
	private boolean isPlaylistPlaying()
	{
		// isSamePlaylist compares this list with the service's. The null checks make the answer
		// false whenever the service is not connected or no list is loaded.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Brings the control bar in line with the service: title, elapsed time, the once-a-second
	 * progress loop and the play and pause buttons. It does nothing unless the service is playing
	 * this screen's playlist.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is only pushed when the cached view has been dropped, as playTrack and
				// onStop do. Otherwise broadcasts keep it current.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int location = audioService.getPosition();
				// A position of -1 means the service has none, so the time shows 0:00.
				if (location != -1)
				{
					setCurrentTimeText(TimeFormatter.format(location));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// The progress updater reposts itself every 1000 ms while playing and
						// stops on its own once playback ends.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			
			// This runs for both branches, so the buttons are correct even when the service has no
			// current track.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// The UI refresh runs before the playlist hand-off below, so it and the paused blinker
			// act only when the service already held a list equal to this one.
			updateNowPlayingUi();
			
			if (audioService != null && isPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
					{
						blinker.start();
					}
				}
			}
			
			// Both the playlist and the service are needed to hand anything over; otherwise the
			// auto-play requests also wait, for refreshPlaylistAdapter to handle once the list
			// arrives.
			if (playlist != null && audioService != null)
			{
				Playlist v = audioService.getPlaylist();
				if (v != null && v.size() != 0)
				{
					// When the service already holds an equal playlist, this screen adopts the
					// service's instance. The current index and play state then live in one object
					// that both sides change.
					if (playlist.isSamePlaylist(v))
					{
						playlist = v;
						// Every hand-off to the service sets playerType 3, the same value sent as
						// the PLAYER_TYPE extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(v);
						}
					}
				}
				else
				{
					// An empty or missing service playlist is replaced by this screen's list. No
					// play request is sent here; only the auto-play steps below can start a track.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// A track requested through the launching intent wins over the generic auto-play.
				// Both are cleared here, so a later rebind does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The shared cache file is selected before this screen's own cache file is merged into
			// it.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio31894_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};
	
	// Time blinker for paused mode
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips the time display, which makes it blink while paused.
				currentTimeView.setVisibility((timeVisible) ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	private void resetBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			// The blinker is stopped and the time forced visible, so it is not left hidden
			// mid-blink.
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	// Progress updater (while playing)
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int location = audioService.getPosition();
					if (location != -1)
					{
						int pos = (int) location;
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(location);
						setCurrentTimeText("0:00");
					}
					// It reschedules only while playing, so pausing or stopping ends the loop
					// without an explicit cancel.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int location = audioService.getPosition();
					if (location != -1)
					{
						int pos = (int) location;
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Returns the bar to 0 and the time to 0:00. The seek bar is looked up first because onStop
	 * nulls the cached field.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress((int) 0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Dispatches control-bar taps by view id. Play, pause and stop always go to the service as
	 * start intents, while prev and next only move the local selection when another playlist owns
	 * the service.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play first makes this screen's playlist the service's, so the index sent
					// next refers to this list. For example, with current index 4 the intent
					// carries TRACK_INDEX 4 and PLAYER_TYPE 3.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
		            Intent anintent = new Intent(audioService.getPlayAction(), null, Radio31894.this, audioService.getClass());
		            // Without a playlist, the request falls back to track index 0.
		            anintent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            anintent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
		            startService(anintent);
		            getAnalyticsEventName();
		            getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
	            if (audioService != null)
				{
	    			Intent anintent = new Intent(audioService.getPauseAction(), null, Radio31894.this, audioService.getClass());
	    			startService(anintent);
				}
			}
			else if (viewId == R.id.stop)
			{
	            if (audioService != null)
				{
	    			Intent anintent = new Intent(audioService.getStopAction(), null, Radio31894.this, audioService.getClass());
	    			startService(anintent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service plays this playlist, it moves the track. Otherwise only the
				// local selection moves and the list is redrawn.
				if (isPlaylistPlaying())
				{
					Intent anintent = new Intent(audioService.getPreviousAction(), null, Radio31894.this, audioService.getClass());
					startService(anintent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Radio31894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
			else if (viewId == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent anintent = new Intent(audioService.getNextAction(), null, Radio31894.this, audioService.getClass());
					startService(anintent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Radio31894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
			else if (viewId == R.id.indicator_shuffle)
			{
				// Shuffle toggles between two states: SEQUENTIAL goes to SHUFFLE, and any other
				// mode goes back to SEQUENTIAL. The new state is announced with a short toast.
				Playlist.ShuffleMode mode = getPlaylistShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The current mode
				// comes from the playlist, or OFF when none is loaded, so the first tap without a
				// playlist selects ONE_TRACK.
				Playlist.RepeatMode mode = getRepeatModeDefault();
				switch (mode)
				{
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Before API 23 (M), write access to system settings needs no runtime grant.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/** Call the service to set a track as a ringtone */
	private void setAsRingtone(int index, int type)
	{
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, telephony for ringtones. The first failure shows its own long toast and ends the
		// attempt. type is a RingtoneManager type here, not a context-menu group.
		String state = Environment.getExternalStorageState();

		// The track is copied to shared storage, so nothing is attempted unless external storage
		// is mounted.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem track = null;
				
				if (playlist.isValidIndex(index))
				{
					track = playlist.getItem(index);
				}
				if (track != null)
				{
					// A live stream has no file to copy, so it cannot become a ringtone.
					if (track.type.isLiveStream())
					{
			        	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only the ringtone type needs telephony. Notification and alarm sounds
						// can be set on devices without a phone radio.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
						{
							// The copy is done by SetRingtoneService, which receives the item, the
							// playlist folder and the type; its outcome comes back as a local
							// broadcast to SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							// Ringtone can't be set since telephony isn't available
			            	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * statusText is updated even when no title view exists, so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * The index is stored on the playlist before the adapter lookup, so an index with no item
	 * still moves the selection even though nothing is sent to the service. A missing adapter or a
	 * null item means no play request.
	 */
	private void playTrack(int track)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(track);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem newAnimal = adapter != null ? (AudioItem) adapter.getItem(track) : null;
        if (newAnimal != null)
        {
			if (audioService != null)
			{
				// The service gets this playlist before the play intent, so the TRACK_INDEX in the
				// intent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
		        Intent anintent = new Intent(audioService.getPlayAction(), null, Radio31894.this, audioService.getClass());
		        anintent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", track);
		        startService(anintent);
		        // Clearing the cached title view makes updateNowPlayingUi push the new now-playing
		        // text.
		        trackTitleView = null;
		        // This branch can run while audioService is still set after onStop unbound,
		        // because the reference is kept. Binding again restores the connection and the UI
		        // updates in onServiceConnected.
		        if (!serviceBound)
		        {
		        	serviceBinding = true;
		        	bindService(anintent, serviceConnection, Context.BIND_AUTO_CREATE);
		        }
		        else
		        {
					// already bound
					updateNowPlayingUi();
				}
			}
        }
	}
	
	/** Request permission to write system settings */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		// These are remembered because the write-settings screen returns through onActivityResult,
		// not through this call.
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		// OK opens the system write-settings page, and the answer arrives in onActivityResult with
		// PERMISSION_REQUEST_WRITE_SETTINGS. Cancel, or any other button, drops the pending
		// request.
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri opens the write-settings page of this app only.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog without a button reaches cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
	        .setPositiveButton(android.R.string.ok, dialogListener)
	        .setNegativeButton(android.R.string.cancel, dialogListener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
	}
	
	// type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
	private void checkPermissionAndSetRingtone(final int type, final int track)
	{
		// The pending type and index are recorded before any request. The permission callbacks
		// read them back after the system or the user answers.
		pendingRingtoneType = type;
		pendingTrackIndex = track;
		// Without storage permission the method returns after asking, and setAsRingtone then runs
		// from onRequestPermissionsResult. With permission already granted, the request completes
		// below.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When the user has refused once, a rationale dialog comes first, and only its OK
			// button issues the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is the pending context-menu group (1, 2 or 3).
								// onRequestPermissionsResult maps it back to a RingtoneManager
								// type.
								ActivityCompat.requestPermissions(Radio31894.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			}
			else
			{
				// The request code doubles as the ringtone group, so codes 1 to 3 are reserved for
				// this request.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

			return;
		}
		
		// Maps the context-menu group to a RingtoneManager type; for example, group 2 becomes
		// TYPE_NOTIFICATION. Any other value does nothing.
		switch (type)
		{
			case 1:
			{
				setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				setAsRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		// The pending values are cleared once the ringtone is set directly, so a later settings
		// result cannot replay the request.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			// The shuffle mode is set on both this screen's playlist and the service's playlist,
			// because they can be separate instances.
			playlist.shuffleMode = mode;
		}

		// The service's playlist is read separately because it can be a different instance from
		// this screen's list, such as before onServiceConnected adopts it.
		Playlist serverPlaylist = null;
		if (audioService != null)
		{
			serverPlaylist = audioService.getPlaylist();
		}
		if (serverPlaylist != null)
		{
			serverPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored by enum name, so a renamed ShuffleMode constant no longer
				// matches the saved value. commit() writes synchronously, before the toast.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Callers pass null for a silent change, as the options menu does.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	private void applyRepeatMode(Playlist.RepeatMode newMode, String newText)
	{
		// The repeat mode goes to the service as well as to the local playlist, so a change takes
		// effect on the track already playing.
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored under REPEAT_MODE by enum name, so RepeatMode constants must
				// keep their names for saved values to stay valid.
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		
		if (newText != null && newText.length() > 0)
		{
			showToast(newText);
		}
	}
	
	/**
	 * Returns the localized name used in the live-stream and no-storage toasts, such as the alarm
	 * sound name for TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type)
	{
		String t = "";
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				t = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				t = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				t = getString(R.string.ringtone);
				break;
			}
			default:
			{
				// Only RingtoneManager TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE are
				// accepted. Any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		
		return t;
	}
	
	/** Show a short toast with the given text */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so repeated toggles replace the text instead of queueing
			// several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * color is an ARGB int, or -1 for the toolbar theme's default. Opaque white is also the int -1
	 * (0xffffffff), so passing it selects the theme default. For example, 0xff000000 turns the
	 * text and the play, pause and stop icons black.
	 */
	private void applyThemeColors(int color)
	{
		// -1 means no explicit color: the toolbar theme's text color is used, if the theme is
		// found.
		if (color == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			textColor = color;
		}
		
		// The tint defaults to the text color and is replaced only when a toolbar theme exists.
		tintColor = textColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}
		
		// Set the text colors
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			// SRC_IN paints the icon's opaque pixels in textColor and keeps its shape and
			// transparency.
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(textColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Every branch that does not return early ends at the return true below, so groups 1 to 19
		// are reported as handled even when a guard skipped the action.
		int index = item.getItemId();
		// NO_POSITION means the item is not tied to a track, so the superclass handles it.
		if (index == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}
		else
		{
			// The group id selects the action and the item id carries the track index.
			switch (item.getGroupId())
			{
				default:
				{
					return super.onContextItemSelected(item);
				}
				case 6:
				{
					// Get information about track
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							boolean isShoutcast = track.type.isLiveStream();
							// The track is stored before showDialog, because onPrepareDialog for
							// the loading dialog reads pendingTrackItem to start the fetch.
							pendingTrackItem = track;
							showDialog(LOADING_TRACK_INFO);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen track through playTrack.
				case 14:
				case 15:
				{
					// Play
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the service is on this exact track of this
				// playlist; on any other row the entry does nothing.
				case 16:
				{
					// Pause
					boolean isPlaying = false;
		            if (audioService != null && playlist != null)
					{
						isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					}
	            	if (isPlaying)
	            	{
        				audioService.playerType = 3;
	    				audioService.setAutoPlay(false);
	    				
	        			Intent anintent = new Intent(audioService.getPauseAction(), null, Radio31894.this, audioService.getClass());
	                    startService(anintent);
	            	}
					break;
				}
				case 17:
				{
					// Stop
					boolean isPlaying = false;
		            if (audioService != null && playlist != null)
					{
						isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					}
	            	if (isPlaying)
	            	{
        				audioService.playerType = 3;
	    				audioService.setAutoPlay(false);
	    				
	        			Intent anintent = new Intent(audioService.getStopAction(), null, Radio31894.this, audioService.getClass());
	                    startService(anintent);
	            	}
					break;
				}
				case 18:
				{
					// Reset
					boolean cleared = false;
		            // If the service is on this track, playback is reset and the saved progress
		            // cleared. Otherwise only the cached progress returns to 0.
		            if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
	        				audioService.playerType = 3;
	    					audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getItemUri(index), 0);
							}
							cleared = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getItemUri(index), 0);
							cleared = true;
						}
						
						if (cleared)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
					

				// Each sound option checks the write-settings grant first. Without it, the request
				// detours through the system settings screen and comes back through
				// onActivityResult before the storage permission check.
				case 1:
				{
					// Set selected track as your ringtone
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							checkPermissionAndSetRingtone(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				}
				case 2:
				{
					// Set selected track as a notification sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							checkPermissionAndSetRingtone(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				}
				case 3:
				{
					// Set selected track as an alarm sound
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							checkPermissionAndSetRingtone(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				}
				case 4:
				{
					// Share selected track
					if (shareAllowed)
					{
						Intent shareIntent = null;
						
				    	// error holds a string resource id, and 0 means no error, so a toast
				    	// appears only when building the intent failed.
				    	int error = 0;
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(index);
							if (track != null)
							{
								String s = buildNowPlayingText(track);
								
								if (s.length() == 0)
								{
									s = getString(R.string.listening_to, AppResources.getAppName(Radio31894.this, this.themeColor));
								}
						    	shareIntent = new Intent(Intent.ACTION_SEND);
						    	shareIntent.setType("text/plain");
						    	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
							}
							else
					    	{
					    		error = R.string.error_could_not_get_selected_item;
					    	}
						}
						else
				    	{
				    		error = R.string.error_no_playlist;
				    	}
						
				    	if (shareIntent != null)
				    	{
				    		startActivity(shareIntent);
						}
				    	else if (error != 0)
				    	{
					        Toast.makeText(Radio31894.this, error, Toast.LENGTH_LONG).show();
				    	}
					}
					break;
				}
				case 11:
				{
					// Download track
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). Two intents that differ only in their extras
							// would otherwise resolve to the same PendingIntent.
							int requestCode = RequestCodes.next();
							
							Playlist p = playlist;
							
				        	String url = track.uri;
				        	String title = track.title;

							// This prepares a play request that the cache service fires after the
							// download finishes. It carries the track index, playlist id, manager
							// prefix and a reload intent, so playback can start without this
							// activity.
							Intent anintent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
					        anintent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
					        anintent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
					        if (p != null)
					        {
					        	anintent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", p.id);
					        }
					        anintent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio31894_PlaylistManager.getActionPrefix());
					        if (title != null && !title.isEmpty())
					        {
					        	anintent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
					        }
					        // The nested reload intent lets the audio service rebuild the playlist
					        // from the saved JSON file when no in-memory copy is available.
					        Intent loadIntent = Radio31894_PlaylistManager.buildLoadIntent(this, PLAYLIST_JSON);
				            anintent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				            
				            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, anintent, 0);
				            if (pendingIntent != null)
				            {
				            	// When the cache service is bound, it is called directly.
				            	// Otherwise the service is started with a DOWNLOAD action that
				            	// carries the same uri and the auto-play intent.
				            	if (audioCacheService != null)
				            	{
				            		audioCacheService.download(url, false, true, pendingIntent);
				            	}
				            	else
				            	{
				            		// Start the download through the cache service
									anintent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									anintent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", url);
					        		anintent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
					        		anintent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(anintent);
				            	}
				            	getAnalyticsEventName();
				            	getActivityTitleForAnalytics();
				            }
				            else
				            {
				            	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				            }
						}
					}
					break;
				}
				case 12:
				{
					// Queue track for download
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						// Only cacheable tracks that are not live streams are queued.
						if (track != null && track.isDownloadable() && !track.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(track.uri);
							}
							else
							{
		            			Intent anintent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		        				anintent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", track.uri);
				        		// AUTOPLAY false queues the download without a play request.
				        		anintent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
								startService(anintent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Pause download of track
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							// Pausing a download needs a bound cache service. Unlike queueing and
							// deleting, it has no intent fallback, so nothing happens while the
							// service is unbound.
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				}
				case 19:
				{
					// Delete track from cache
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(index);
						if (track != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(track.uri);
							}
							else
							{
				            	Intent anintent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
				        		anintent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", track.uri);
				        		startService(anintent);
							}
						}
					}
					break;
				}
			}
			return true;
		}
	}

	/** Called when the main activity is created */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The steps below run in order: controls are inflated, buttons wired, the list view set
		// up, saved state restored, then the playlist requested. A fixed playlist calls
		// refreshPlaylistAdapter at once, so recyclerView and layoutManager must already exist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio31894_activity_title);
		
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		// The control buttons are looked up after the stub is inflated, because they come from
		// radio_controls.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		// recyclerView is used here and in playTrack without a null check, so the layout must
		// contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

		// use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppResources.getThemeId(Radio31894.this);
		}
		
		// True while track info is being shown or fetched
		boolean restoringTrackInfo = false;
		// Restoring reads every key that onSaveInstanceState writes. A saved pendingTrackItem
		// counts as restoring track info even when the info dialog was not yet showing.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_INFO);
			if (pendingTrackItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_TRACK_INFO_STATUS);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			refreshAnimating = savedInstanceState.getBoolean(STATE_REFRESH_ANIMATING);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}
		
		final Intent intent = getIntent();
		// The launch extras are read only on a fresh start. After a restore autoPlayTrack stays
		// -1, so recreating the activity does not replay the requested track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
			
		autoPlayPending = false;
		
		// This branch runs only when the playlist manager is idle. An expandable playlist is
		// loaded from its saved JSON; a fixed one is built at once from the resource arrays.
		if (!Radio31894_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31894_track_types, R.array.Radio31894_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is DAY_IN_MILLIS (86,400,000 ms) normally, and 0 while a track
				// info dialog is shown or being fetched after a restore.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A fixed playlist is built synchronously here, so the adapter is set before
				// onCreate returns and no manager broadcast is awaited.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio31894/radio_playlist_146358_130378_31894";
				final Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio31894_track_files, R.array.Radio31894_track_titles, R.array.Radio31894_track_descriptions, R.array.Radio31894_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity class name. It must match the id that expandPlaylist
                // sets, so both builds of this playlist carry the same id.
                loaded.id = this.getClass().getName();
				playlist = loaded.build();
		        
		        //  Set up the adapter for the playlist
		        refreshPlaylistAdapter();
		    }
		}
		else
		{
			// While the manager is busy, the expandable flag is only recomputed on a fresh start.
			// After a restore, the saved value read above is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31894_track_types, R.array.Radio31894_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is already running, the refresh spinner resumes. If the menu does
			// not exist yet, it starts once the menu does.
			final boolean refreshing = Radio31894_PlaylistManager.isExpanding(this);
			if (refreshing)
			{
				updateRefreshAnimation();
			}
		}
		
		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// Get the current screen rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			screenRotation = display.getRotation();
		}

		// -1 asks applyThemeColors for the toolbar theme's text color.
		applyThemeColors(-1);
	}
	
	/**
	 * The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * expirationTime is passed as MAX_AGE_MILLISECS; the callers pass DAY_IN_MILLIS or 0.
	 */
	private void loadPlaylist(long expirationTime)
	{
        Intent anintent = new Intent("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.action.LOAD", null, this, Radio31894_PlaylistManager.class);
        anintent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        anintent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(anintent);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	// Handle playlist manager events
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A load success adopts the saved list, a load failure starts a full expansion, and an
			// expansion success adopts the expanded list. PLAYLIST_SAVED needs no reaction, and an
			// ERROR without a STATUS extra is ignored.
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				applyPlaylistLoaded();
			}
			else if ("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// NOT_LOADED means there is no usable saved copy, so the list is rebuilt from the
				// resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				applyPlaylistExpanded();
			}
			else if ("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING needs a UI reaction: stopping
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}
	
	// Receives the results of setting a track as a ringtone, notification, or alarm sound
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
	
	/** Creates the track info and loading dialogs */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Runs once per id until removeDialog drops that dialog. The info dialog inflates
		// trackInfoView here, and onPrepareDialog fills it each time it is shown.
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok,
			            new DialogInterface.OnClickListener()
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int whichButton)
			                {
			        			// showingTrackInfo is cleared on OK and on cancel, so a dismissed
			        			// dialog is not reopened after a restore.
			        			showingTrackInfo = false;
			                }
			            }
			        )
			        .setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface arg0)
						{
		        			showingTrackInfo = false;
						}
					})
			        .create();
				break;
			}
			case LOADING_TRACK_INFO:
			{
				// The dialog is indeterminate, so it shows only a spinner and the message until a
				// fetch result replaces it.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and drops the cached dialog, so the next
						// showDialog prepares a fresh one.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(LOADING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/** Fills in the track info dialog, or starts fetching the track info */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Both dialogs are prepared on every showDialog call, so the info dialog is refilled from
		// the fields each time, and preparing the loading dialog is what starts a fetch.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing title falls back to the track_has_no_title text instead of hiding
					// the row.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				// Each optional section below follows one rule: a non-empty value shows heading,
				// divider and text; null or empty hides all three with GONE, so no space is left
				// for them.
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistLabel != null)
					{
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabel != null)
					{
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumLabel != null)
					{
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumLabel != null)
					{
						albumLabel.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearLabel != null)
					{
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearLabel != null)
					{
						yearLabel.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastLabel != null)
					{
						shoutcastLabel.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastLabel != null)
					{
						shoutcastLabel.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionLabel != null)
					{
						descriptionLabel.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied only when a description exists,
						// because the scroll view is looked up inside this branch.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout; before layout,
							// scrollTo would act on an unmeasured view.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionLabel != null)
					{
						descriptionLabel.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == LOADING_TRACK_INFO)
		{
			// The fetch starts each time the loading dialog is prepared, including after a
			// restore, because pendingTrackItem is kept in the saved state.
			final AudioItem track = pendingTrackItem;
			if (track != null)
			{
				// Live streams use StreamInfoTask on the uri; files use AssetInfoTask for bundled
				// assets and RemoteInfoTask otherwise. Every path ends in showTrackInfo, which
				// clears the pending item and task.
				if (track.type.isLiveStream())
				{
					// A stream whose status page already failed (lastBadHtml) is not fetched
					// again. Its dialog opens at once with empty stream info.
					if (isNewHtml(track.uri))
					{
						pendingTrackItem = track;
						StreamInfoTask.FetchListener listener = new StreamInfoTask.FetchListener()
						{
							@Override
							public void onError(String url, int code)
							{
								// An error is handled like an empty result, so the dialog still
								// opens with the title and description.
								onStreamInfo(null);
							}

							@Override
							public void onStreamInfo(StreamInfo streamInfo)
							{
								// lastBadHtml stores the failing stream's uri here. isNewHtml
								// compares against it, so the same stream is not fetched on the
								// next request until another uri replaces it.
								if (streamInfo == null || streamInfo == StreamInfo.empty())
								{
									// Remember the stream whose status page could not be read
									lastBadHtml = track.uri;
									streamInfo = StreamInfo.empty();
								}
								showTrackInfo(track, streamInfo);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						currentTask = task;
						task.execute(track.uri);
					}
					else
					{
						showTrackInfo(track, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = track;
					TrackInfoListener listener = new TrackInfoListener()
					{
						// For files, the listener ignores the text it receives. The dialog shows
						// only the title and description.
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							showTrackInfo(track, StreamInfo.empty());
						}
					};
					if (track.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try
						{
							String fileName = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets can sit in a playlist subfolder. For example, folder "audio"
							// and uri "intro.mp3" open "audio/intro.mp3".
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}
							// openFd throws an IOException for a missing asset and for a
							// compressed one. The catch below then clears the fetch and shows the
							// dialog with title and description only.
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							// The dialog change is posted to the main handler, not made inside
							// this prepare call.
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable() {
									
									@Override
									public void run()
									{
										showTrackInfo(track, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Tracks that are neither live streams nor assets are fetched from their
						// uri.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						currentTask = task;
						task.execute(track.uri);
					}
				}
			}
			else
			{
				// When there is no pending item, such as a restore after the fetch had finished,
				// the loading dialog is removed on the next loop pass.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable() {
						
						@Override
						public void run()
						{
							removeDialog(LOADING_TRACK_INFO);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Creates the options menu
	 * (overrides MivorioActivity.onCreateOptionsMenu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. The item is kept so the spinner
		// can start once the menu exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				updateRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/** Called when the activity is destroyed */
	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch and drops the pending track and the service reference
		// before the base class tears the activity down.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when an item in the options menu is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that set handled return true. Everything else, including the two shuffle items,
		// also goes to the base class, which decides the return value.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(Radio31894.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expansion, so refreshPlaylistAdapter can
				// restore it when the expanded list arrives.
				savePlaylistState();
				
				// Renew the playlist
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
		        
				handled = true;
				break;
			}
			case R.id.share:
			{
				String s = "";
				// Sharing prefers what the service is playing. For example, a remote stream titled
				// "Tune" gives the listening_to text for "Tune", then a space and the uri;
				// otherwise the local selection is described.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					// The no-track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						s = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					// Remote tracks add their uri, so the recipient can open the stream.
					if (track != null && track.isRemote())
					{
						if (s.length() > 0)
						{
							s += " ";
						}
						s += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					s = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				// When nothing could be built, the share text names the app.
				if (s.length() == 0)
				{
					s = getString(R.string.listening_to, AppResources.getAppName(Radio31894.this, this.themeColor));
				}
				
		    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    	sendIntent.setType("text/plain");
		    	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
		    	startActivity(sendIntent);
		    	
				handled = true;
				break;
			}
			// The repeat items do nothing without a playlist. The shuffle items always apply,
			// since applyShuffleMode can still reach the service's list and the preferences.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null)
				{
	    			Intent anintent = new Intent(audioService.getStopAction(), null, Radio31894.this, audioService.getClass());
	    			startService(anintent);
				}
				handled = true;
				break;
			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}

			return false;
		}

		return true;
	}

	/** Called just before the main activity is put into the background */
	@Override
	protected void onPause()
	{
		// The list position and play state are stored on every pause, so refreshPlaylistAdapter
		// can scroll back after recreation.
		super.onPause();

		savePlaylistState();
		retainingConfig = false;
	}

	/** Called on generating menu */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/** Callback received when a permissions request has been completed. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request codes are the context-menu groups used in checkPermissionAndSetRingtone: 1
		// ringtone, 2 notification, 3 alarm. Any other code goes to the superclass.
		switch (requestCode)
		{
			case 1:
			{
				// An empty grantResults, which the system delivers when the request is
				// interrupted, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after every result, granted or not.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This is the return from the system write-settings screen. The permission is checked
		// again, and when granted the saved request goes on to the storage-permission step.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
				{
					checkPermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** Called just before the activity is displayed after a restart */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();
			
			// After a restart, an expanded but unsaved list is expanded again. A saved list is
			// reloaded only if it is older than a day.
			final PlaylistStatus status = Radio31894_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Reload the playlist if it is older than a day
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/** Called to restore the activity after it has been killed */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Called when the activity is resumed */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/** Called when the activity is temporarily destroyed for a configuration change */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Called to save the activity's state before it is destroyed */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Everything written here is read back in onCreate. The scroll offset is written only
		// while the info dialog is showing, and onCreate then reads 0 when it is absent.
		super.onSaveInstanceState(savedInstanceState);

		// A fetch still running is saved as its track, so onCreate can restart it.
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable(STATE_GETTING_INFO, pendingTrackItem);
		}
		// lastBadHtml is saved so that a stream known to fail is not fetched again after
		// recreation.
		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll offset is read from the live view only while the dialog is up. Otherwise the
		// last stored value is kept.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		
		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		savedInstanceState.putBoolean(STATE_REFRESH_ANIMATING, refreshAnimating);
		savedInstanceState.putBoolean(STATE_NEEDS_REFRESH, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		
		savedInstanceState.putString(STATE_TRACK_INFO_STATUS, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamPreference = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding)
		{
			// BIND_AUTO_CREATE creates the service when needed. The START action and PLAYER_TYPE 3
			// travel on the bind intent.
			serviceBinding = true;
	        Intent anintent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, Radio31894.this, AudioService.class);
	        anintent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
	        bindService(anintent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered once per start and unregistered in onStop. The null checks
		// keep the two calls paired.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			// Set up a broadcast receiver for audio service state changes
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			// Set up a broadcast receiver for ringtone results
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

			// Set up a broadcast receiver for playlist manager state changes
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// This covers a connection that is already up; a new connection refreshes the UI itself in
		// onServiceConnected.
		updateNowPlayingUi();
	}

	/** Called just before the activity is shut down */
	@Override
	protected void onStop()
	{
		// Undoes onStart: the playlist is saved, the cache sync cancelled, the service unbound,
		// the receivers unregistered and the cached views dropped.
		super.onStop();
		
		// A save already in progress is not started again.
		if (playlistExpandable)
		{
			if (!Radio31894_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The service is unbound only if binding finished. Both flags are reset, so the next
		// onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
	
		// The cached views are dropped so the next lookup finds the current view tree.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	private void savePlaylist()
	{
		// The manager writes the list to PLAYLIST_JSON and answers with PLAYLIST_SAVED or ERROR,
		// and neither changes the UI here.
		Intent anintent = new Intent("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.action.SAVE", null, this, Radio31894_PlaylistManager.class);
        anintent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        // The playlist travels to the manager through a static setter, not the intent. It must be
        // set before startService runs.
        Radio31894_PlaylistManager.setCurrentPlaylist(playlist);
        startService(anintent);
	}
	
	/**
	 * Replaces the refresh icon with the refresh_progress layout as its action view;
	 * stopRefreshAnimation sets a null action view again.
	 */
	private void updateRefreshAnimation()
	{
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// animation.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshAnimating = false;
		}
		else
		{
			// Start the animation once the menu item is available
			refreshAnimating = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// The flag is cleared even without a menu item, so a later menu build does not start a
		// stale spinner.
		refreshAnimating = false;
	}

	// Data item was clicked: start playing at this item
	@Override
	public void onItemClick(final int trackIndex)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (trackIndex < 0) return;

		playTrack(trackIndex);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * The expansion runs in the manager. Its PLAYLIST_EXPANDED broadcast leads to
	 * applyPlaylistExpanded, and an ERROR with ERROR_EXPANDING stops the spinner started at the
	 * end here.
	 */
	private void expandPlaylist()
	{
		Intent anintent = new Intent("com.mivorio.dev130378.app146358.Radio31894.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio31894_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio31894/radio_playlist_146358_130378_31894";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // The manager gets a skeleton playlist with the current shuffle and repeat modes plus the
        // resource array ids to expand from. The playlist is set before startService, so the
        // service finds it when the intent arrives.
        Radio31894_PlaylistManager.setCurrentPlaylist(expander.build());
        anintent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31894_track_files);
		anintent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31894_track_titles);
		anintent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31894_track_descriptions);
		anintent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31894_track_types);
        anintent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", PLAYLIST_JSON);
        // The manager saves the expanded list to PLAYLIST_JSON itself. For this reason
        // applyPlaylistExpanded does not call savePlaylist.
        anintent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(anintent);
		
		updateRefreshAnimation();
	}
	
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int index)
	{
		// An invalid index gets no entries, so the menu stays empty. A null track still gets the
		// sound and share entries under a generic header, but no track info entry.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem track = playlist.getItem(index);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);
				// Item ids are the track index and group ids the action, as onContextItemSelected
				// expects.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setAsRingtone.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private String buildNowPlayingText(AudioItem track)
	{
		String nowPlayingText = "";
		if (track != null)
		{
			String title = track.title;
			String artist = track.artist;
			String album = track.album;
			String year = track.year;

			// Title, then artist, album and year in parentheses, then the uri for remote tracks.
			// For example, "Song", "Band" and "2001" give "Song (Band, 2001)".
			if (title != null && title.length() > 0)
			{
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Artist, album and year join with commas inside one pair of parentheses. For
				// example, only album "Live" and year "1999" give "Song (Live, 1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				// Remote tracks get a space and their uri appended, so "Song" becomes "Song"
				// followed by a space and the uri.
				if (track.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += track.uri;
				}

				nowPlayingText = title;
			}
			else
			{
				// Without a title, the uri alone is used, and an empty uri leaves the text empty.
				String fileName = track.uri;
				if (fileName != null && fileName.length() > 0)
				{
					nowPlayingText = track.uri;
				}
			}
		}
		
		// The result is always wrapped in the listening_to string.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	private boolean hasTelephony()
	{
		// This defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE reports
		// a device without telephony.
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			hasTelephony = false;
		}
		return hasTelephony;
	}
	
	/**
	 * Runs on PLAYLIST_LOADED. It takes the list the manager holds, reapplies the current repeat
	 * and shuffle modes, passes it to the service through adoptPlaylist, refreshes the list view
	 * and saves it back.
	 */
	private void applyPlaylistLoaded()
	{
		boolean playing = false;
		if (audioService != null)
		{
			Playlist p = audioService.getPlaylist();
			// With no playlist in the service, this counts as playing and the loaded list is
			// handed over. With another playlist in the service, that playlist is kept.
			playing = p == null ? true : p.isSamePlaylist(playlist);
		}
		
		// The modes are read before playlist is replaced, so they come from the outgoing list. For
		// example, a list in SHUFFLE stays in SHUFFLE after a reload.
		Playlist.RepeatMode repeat = getRepeatModeDefault();
		Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
		Playlist loaded = Radio31894_PlaylistManager.getCurrentPlaylist();
		if (loaded != null)
		{
			playlist = loaded;
			playlist.repeatMode = repeat;
			playlist.shuffleMode = shuffle;
			adoptPlaylist(playlist);
			refreshPlaylistAdapter();
			// A loaded playlist is saved straight back, so the JSON file keeps the repeat and
			// shuffle modes applied just above.
			savePlaylist();
			// playing was worked out before the swap, against the old list. It is true when the
			// service had no list or an equal one, and then the hand-off is repeated.
			if (playing)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
			}

			updateNowPlayingUi();

			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
		}
	}
	
	/**
	 * Works like applyPlaylistLoaded without the save, because the manager saves after expanding.
	 * The spinner stops even when no list came back.
	 */
	private void applyPlaylistExpanded()
	{
		boolean playing = false;
		if (audioService != null)
		{
			Playlist p = audioService.getPlaylist();
			playing = p == null ? true : p.isSamePlaylist(playlist);
		}
		
        Playlist.RepeatMode repeat = getRepeatModeDefault();
		Playlist.ShuffleMode shuffle = getPlaylistShuffleMode();
		Playlist expanded = Radio31894_PlaylistManager.getCurrentPlaylist();
		if (expanded != null)
		{
			playlist = expanded;
			playlist.repeatMode = repeat;
			playlist.shuffleMode = shuffle;
			adoptPlaylist(playlist);
			refreshPlaylistAdapter();
			if (playing)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
			}
		}
		
		stopRefreshAnimation();
	}
	
	// Hands a newly loaded playlist to the service, keeping the service's current track
	private void adoptPlaylist(Playlist newPlaylist)
	{
		// This returns before the hand-off when the service holds a different playlist, so loading
		// this screen's list never takes over audio that another playlist is playing.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				// Callers assign playlist = newPlaylist before this call, so this compares the
				// service's list with the new one. When they match, the index search is skipped
				// and only the player state is copied.
				if (!current.matches(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// This finds the service's current item in the new list. It tries the stored
					// index first, then object identity, then the uri. If the item is in none of
					// these places, the new list keeps its own current index.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so paused or playing is not
				// reset by the swap.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist, so an empty service simply receives
			// the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It also settles a pending
	 * auto-play, because this is the first point where a loaded playlist exists.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null) return;
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
	        // The activity is passed three times: as the context, the item-click listener and the
	        // context-menu listener.
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31894));
		}
		else
		{
			PlaylistAdapter pa = (PlaylistAdapter) adapter;
			if (pa != null)
			{
				pa.setPlaylist(playlist);
			}
		}
		
		// The scroll position restored here is the one savePlaylistState stored under LIST_INDEX.
		// The default is 0, the top of the list.
		SharedPreferences savedPlaylistState = getPreferences(0);
	    if (savedPlaylistState != null)
	    {
			int listIndex = savedPlaylistState.getInt(LIST_INDEX, 0);
		    if (layoutManager != null)
		    {
		    	layoutManager.scrollToPosition(listIndex);
		    }
	    }
	    
		// Auto-play only starts when the service is stopped, or paused on a different playlist.
		// Audio already playing, or paused on this playlist, is left alone.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		        // For example, if the service is paused on another screen's playlist, the
		        // requested track starts; if it is playing anything, nothing starts.
		        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
		        {
		        	playTrack(autoPlayTrack);
		        }
		        // autoPlayTrack is consumed here even when playback was not started, so the
		        // request is handled once.
		        autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
		        {
		        	playTrack(0);
		        }
		    }
			autoPlayPending = false;
		}
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
			// visible. That case is stored as 0, so restoring never scrolls to -1.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			// getPreferences(0) opens this activity's private preference file (0 is MODE_PRIVATE),
			// the same file refreshPlaylistAdapter reads.
			SharedPreferences savedPlaylistState = getPreferences(0);
		    if (savedPlaylistState != null)
		    {
	            SharedPreferences.Editor editor = savedPlaylistState.edit();
	            if (editor != null)
	            {
	                editor.putInt(LIST_INDEX, listIndex);
	                if (playlist != null)
	                {
	                	// The player state is stored by enum name, so renaming a PlaybackState
	                	// constant makes older saved values unreadable.
	                	editor.putString(PLAYER_STATE, playlist.playerState.name());
	                	editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
	                }
	                editor.commit();
	            }
			}
		}
	}
	
	/**
	 * Unlike getPreferences, which is private to this activity, this file is shared by every
	 * caller that uses the AUDIO_PREFS name.
	 */
	private SharedPreferences getAudioPreferences()
	{
        return getSharedPreferences(AUDIO_PREFS, 0);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Turns service broadcasts into control-bar updates. Each action is handled only while the
		 * service plays this screen's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The service is shared, so broadcasts about a playlist other than this screen's are
			// ignored.
			if (!isPlaylistPlaying()) return;

			if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name, so the STATE extra must be a
				// PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// Preparing shows the new title and the pause button at once, before audio
					// starts, and resets progress to the start.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						resetBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						break;
					}
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						resetBlink();
						// On stop, the title is blanked unless it already shows the no-track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					// Paused keeps the last position and starts the blinker; Preparing, Playing
					// and Stopped stop it again through resetBlink.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					}
					default:
						break;
				}
				
				// The list is redrawn after every state change, including unknown states that
				// reach the default case.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The bar and the time text use the same SEEK_POSITION value, which defaults
					// to 0 when the extra is missing.
					int sec = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					seekBar.setProgress(sec);
					setCurrentTimeText(TimeFormatter.format(sec));
				}
				else
				{
					int sec = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(sec));
				}
			}
			else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. Non-empty text that arrives while
				// stopped blanks the title instead, matching the Stopped case above.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}
	
	/**
	 * Called by the fetch listeners. It ends a fetch by clearing the pending state at once, then
	 * on the main thread replaces the loading dialog with the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The task and pending item are cleared first, so onSaveInstanceState no longer stores a
		// finished fetch.
		currentTask = null;
		pendingTrackItem = null;
		if (mainHandler != null)
		{
			// The dialog swap is posted to the main handler, whatever thread the listener was
			// called on.
			mainHandler.post(new Runnable() {
				
				@Override
				public void run()
				{
					removeDialog(LOADING_TRACK_INFO);
					applyTrackInfo(item, info);
					// A newly shown dialog starts at the top. Only a restored dialog uses a saved
					// scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Builds the dialog text for one item. A non-empty StreamInfo fills the shoutcast block with
	 * five lines: status, current and unique listeners, peak listeners, maximum listeners and
	 * bitrate.
	 */
	private void applyTrackInfo(final AudioItem track, final StreamInfo streamInfo)
	{
		String d;
		// StreamInfo.empty() is compared by reference, so only that shared instance counts as
		// empty.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String nl = System.getProperty("line.separator");
			
			if (streamInfo.getSongTitle().length() > 0)
			{
				// The station title comes first, then a blank line, then the current song. For
				// example, title "Radio One" and song "Tune" give "Radio One", an empty line, then
				// "Tune".
				trackInfoTitle = track.title + nl + nl + streamInfo.getSongTitle();
			}
			else
			{
				trackInfoTitle = track.title;
			}
			
			// A non-zero streamStatus is shown as online.
			int onlineText = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			d = getString(onlineText) + nl + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
			d += nl + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
			d += nl + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
			d += nl + getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = track.title;
			d = "";
		}
		trackInfoShoutcast = d;
		// Artist, album and year are set to empty strings, so the dialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	// Used by the track info helpers (Radio31894$16, $17) around filling the dialog fields.
	void resetTrackInfo()
	{
		currentTask = null;
		pendingTrackItem = null;
	}

	void refreshTrackInfoViews()
	{
		// The views are filled from the fields by onPrepareDialog when the dialog is shown.
	}

	/**
	 * Starts the next info dialog at the top of its description.
	 */
	void prepareTrackInfoView()
	{
		trackInfoScrollY = 0;
	}
	
	private boolean isNewHtml(String html)
	{
		// A null uri never counts as new, so it is never fetched.
		return html != null && !html.equals(lastBadHtml);
	}
	
	private boolean isCachedFileAvailable(String fileName)
	{
		// This needs a bound cache service, a non-empty name and an existing file at the service's
		// path.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int backgroundColor)
	{
		// A swatch of -1 leaves the controls background as it is. The text colors are still
		// reapplied from backgroundColor.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(backgroundColor);
    }
    
    @Override
	protected void onUserLeaveHint()
    {
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * OFF is the fallback when no playlist is loaded. applyPlaylistLoaded reads this before
	 * swapping lists, so the old list's mode carries over.
	 */
	private Playlist.RepeatMode getRepeatModeDefault()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Looks first at this playlist, then at the service, and falls back to SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		
		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The buttons show playing only when the service plays this screen's playlist. Exactly one
		// of play and pause is visible.
		isPlaying = isPlaying && isPlaylistPlaying();
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio31894_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	private static String getAnalyticsEventName()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Reconciles the cache service's records with the playlist in the background. Downloaded flags
	 * are checked against files, queued items are started when online, and the service's current
	 * track is marked playing, streaming or paused.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		Radio31894 radio;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean updated = false;
			
			if (radio.playlist != null && radio.audioCacheService != null)
			{
				boolean wiFiOnline = NetworkState.isWifiConnected();
				boolean anyOnline = NetworkState.isAvailable();
				if (radio.audioService != null)
				{
					boolean isServiceTrack = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					// With another playlist in the service, currentTrack is AudioItem.empty(), so
					// track.matches finds no current track in this list.
					AudioItem currentTrack = isServiceTrack ? radio.audioService.getCurrentItem() : AudioItem.empty();
					
					final int trackCount = radio.playlist.size();
					// isCancelled is checked on every track, so cancelling in onStop ends the loop
					// early.
					for (int i = 0; i < trackCount && !this.isCancelled(); i++)
					{
						AudioItem track = radio.playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							boolean isCurrentTrack = track.matches(currentTrack);
							if (radio.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								
								// If the item is cached, make sure the file exists
								if (cacheItem.downloaded)
								{
									boolean exists = wiFiOnline && radio.isCachedFileAvailable(cacheItem.fileName);
									if (!exists)
									{
										radio.audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = wiFiOnline && radio.isCachedFileAvailable(cacheItem.fileName);
									if (exists)
									{
										radio.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										// Set status to none if the file does not exist
										radio.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								if (anyOnline && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (track.isDownloadable() && !track.type.isLiveStream())
									{
										radio.audioCacheService.startDownload(track.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServiceTrack || !isCurrentTrack))
								{
									radio.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							
							// If the track is playing, indicate this
							if (isServiceTrack && isCurrentTrack)
							{
								if (radio.audioService.isPlaying())
								{
									// isStreaming chooses STREAMING over PLAYING for the current
									// track.
									CacheItem.CacheState newState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									radio.audioCacheService.updateStatus(url, newState);
									updated = true;
								}
								else if (radio.audioService.isPaused())
								{
									CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
									radio.audioCacheService.updateStatus(url, newState);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the downloaded-file checks run, and play
					// states are left unchanged.
					final int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); i++)
					{
						AudioItem track = radio.playlist.getItem(i);
						if (track != null)
						{
							String url = track.uri;
							if (radio.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
								
								// If the item is cached, make sure the file exists
								if (cacheItem.downloaded)
								{
									boolean exists = wiFiOnline && radio.isCachedFileAvailable(cacheItem.fileName);
									if (!exists)
									{
										radio.audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean exists = wiFiOnline && radio.isCachedFileAvailable(cacheItem.fileName);
									if (exists)
									{
										radio.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										// Set status to none if the file does not exist
										radio.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}
		
			return new Boolean(updated);
		}
			
		@Override
		protected void onPostExecute(Boolean updated)
		{
			// The list is redrawn only when a state changed and the task was not cancelled.
			if (!isCancelled() && updated && radio.recyclerView != null)
			{
				// If anything was updated, refresh the adapter
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
