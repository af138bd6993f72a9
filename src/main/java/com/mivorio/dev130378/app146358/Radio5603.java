/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService.
 * onStart binds the service and registers local broadcast receivers, and onStop undoes both. The
 * playlist either comes from Radio5603_PlaylistManager, which is asked through startService and
 * answers with broadcasts, or is built directly from resource arrays. Whenever the service is
 * playing this same playlist, its broadcasts update the title, time text, seek bar and play/pause
 * buttons. Row context menus set ringtones, notification and alarm sounds after a
 * settings-then-storage permission chain, share text, drive AudioCacheService downloads and open a
 * track info dialog filled by background tasks.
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
import android.os.PowerManager;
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

/**
 * Serves as the click listener for the transport buttons and as the row click and row context menu
 * listener that PlaylistAdapter calls back.
 */
public class Radio5603 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean updatesEnabled = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether the parent
	 * screen can be opened.
	 */
	private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();

	/**
	 * Holds the last text passed to setTrackTitle, even when no title view exists. It is saved in
	 * instance state and compared with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;

	// service and connections

	private AudioService audioService;
	/**
	 * Receives the AudioService binder. Binding is requested from onStart and from playTrack when
	 * not yet bound, and serviceBinding/serviceBound track the two phases.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder only carries a reference, and get() can yield null, which is why the code
			// below checks audioService again.
			audioService = ((ServiceBinder<AudioService>)binder).serviceReference.get();

			serviceBound = true;

			// Connecting is the first moment the service state can be read, so the title, time and
			// buttons are brought up to date here.
			refreshPlaybackState();

			// A service that is paused on this playlist is shown by blinking the time text, the
			// same as a Paused broadcast would show it.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// make sure the service and the playlist are in sync
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service takes this activity's playlist without starting playback. If
				// the service already holds the same playlist, this activity adopts the service's
				// instance instead, so both share one current index and state, and the adapter is
				// pointed at it.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					// hand our playlist to the media player
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(audioPlaylist))
				{
					// use the playlist in the media player from now on
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(audioPlaylist);
				}
				// A start track requested by the launching intent is played once the service
				// exists, then cleared so that a later rebind does not restart it; failing that, a
				// pending request plays track 0.
				if (autoPlayIndex >= 0)
				{
					// fire up the starting track
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// fire up the starting track
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	/**
	 * Once connected, the cache service is pointed at the shared cache file, then this screen's
	 * own cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = ((ServiceBinder<AudioCacheService>)binder).serviceReference.get();
			cacheBound = true;

		    cacheService.selectFile("audio_cache.dat");
		    cacheService.mergeCache("Radio5603_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			playerSession = null;
		}
	};
	private boolean cacheBound;

	/**
	 * Set when bindService is requested and before the connection arrives, so onStart does not ask
	 * for a second binding in between.
	 */
	private boolean serviceBinding = false;
	/**
	 * True only between onServiceConnected and onStop or a disconnect; onStop unbinds only when
	 * this is true.
	 */
	private boolean serviceBound = false;

	// blinker

	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each blinker tick flips timeView between visible and invisible. Every caller that
			// stops the blinker also forces the view VISIBLE, so the time is never left hidden.
			if (timeView != null)
			{
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created as an instance field, so it is bound to the thread that builds the activity, the
	 * main thread; work posted to it from track info callbacks runs there.
	 */
	private final Handler handler = new Handler();

	// receivers

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The receivers are created and registered in onStart and unregistered and nulled in onStop,
	 * so a null field means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Handles broadcasts from AudioService. Every broadcast is ignored unless the service is
	 * playing this activity's playlist, so another screen's playback never changes this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action))
			{
				String stateExtra = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an exact PlaybackState name; Enum.valueOf throws on
				// any other string or on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
				switch (state)
				{
					// A new track is loading: its title is shown, the pause button is shown, the
					// blinker is stopped with the time made visible, and progress restarts at
					// 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// refreshPlaybackState also schedules progressUpdater, which keeps the seek
					// bar and time moving once a second while playing.
					case Playing:
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					// seekBar is nulled in onStop, so it is looked up again before being reset to
					// 0.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeView != null)
						{
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop, except when it already shows the no_track
						// text, which stays in place.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the adapter can show the new state
				// of the current row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches update the time text from the same SEEK_POSITION extra; only the
				// seek bar update depends on the bar existing. A missing extra reads as 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// A null or empty text becomes the no_track string. While the service is stopped,
				// any other text becomes empty instead, unless no_track is already on screen.
				String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					// while stopped, clear the title unless it already shows no track
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				// set the new text as the track title
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action))
			{
				// an error occurred
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
				// Errors replace the track title; a broadcast without a message changes nothing.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles Radio5603_PlaylistManager broadcasts. LOADED and EXPANDED take the manager's current
	 * playlist, NOT_LOADED falls back to expanding one, and ERROR only matters for a failed
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, because afterwards
				// isSamePlaylist would compare against the new object. True when the service has
				// no playlist or is playing the old one, in which case the new playlist is handed
				// over below.
				boolean copyRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat and shuffle modes carry over from the old playlist, so a reload keeps the
				// user's choices; shuffle falls back to the service's mode, then SEQUENTIAL.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the playlist through a static slot rather than in the intent;
				// null leaves the current playlist untouched.
				Playlist p = Radio5603_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current track is located in the new playlist first, so the
					// adapter shows the right selection and setupRecyclerAdapter's auto-play
					// checks see the synced state; then the result is saved back through the
					// manager.
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					savePlaylist();

					// Hands over the new instance even when syncServicePlaylist returned early
					// because the service's playlist was judged a different one.
					if (copyRunning)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackState();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// try to make our own playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, except nothing is saved here, because
				// expandPlaylist asked the manager to save after expanding.
				boolean copyRunning = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Radio5603_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecyclerAdapter();

					if (copyRunning)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner goes away even when the manager had no playlist to hand
				// back.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has an effect, clearing the spinner that expandPlaylist
				// started; the STATUS extra must be an exact PlaylistStatus name for valueOf.
				String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus message = PlaylistStatus.valueOf(status);
					switch (message)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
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

	// playlist objects

	private Playlist playlist;
	private PlaylistLoadTask playerSession;

	// radio-specific things

	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	/**
	 * Both tint colours are replaced by applyThemeColor, which runs from onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * These flags gate which rows onCreateItemContextMenu adds to the menu, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * A request to start track 0 once both the service and the playlist exist; onCreate sets it
	 * false, and setupRecyclerAdapter and onServiceConnected clear it after use.
	 */
	private boolean autoPlayPending;

	/**
	 * Does nothing unless the service is playing this activity's playlist; otherwise it syncs the
	 * title, the time text, the progress timer and the play/pause buttons with the service.
	 */
	private void refreshPlaybackState()
	{
		// update the ui if the current playlist is playing
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			// The title is only rewritten while titleView is null; playTrack and onStop null it,
			// so the first refresh after a track start or a restart rewrites the title, and
			// setTrackTitle looks the view up again.
			if (audioService.hasCurrentTrack())
			{
				// update the track title
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// update the progress
				int position = audioService.getPosition();
				// A position of -1 means the service has none, and is shown as 0:00.
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// progressUpdater reposts itself every second for as long as the service reports
				// playing.
				if (audioService.isPlaying())
				{
					if (timeView != null)
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// update the play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows exactly one of play or pause. The playing state only counts when the service holds
	 * this activity's playlist, and the buttons are looked up lazily because onStop and the view
	 * stub can leave them null.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isCurrentPlaylistPlaying();

		// update the play button
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// update the pause button
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private String formatNowPlaying(AudioItem item)
	{
		// The text starts empty, so a null item or an item with neither title nor uri produces the
		// listening_to string with empty content.
		String text = "";
		if (item != null)
		{
			// if there is no title, use the uri
			if (item.title == null || item.title.length() == 0)
			{
				if (item.uri != null && item.uri.length() > 0)
					text = item.uri;
			}
			else
			{
				// use the title
				text = item.title;

				// add album, artist, and extra info if available
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				// The third part inside the parentheses comes from item.year; the flag name is
				// kept as written.
				boolean hasShoutcast = item.year != null && item.year.length() > 0;

				// Builds a suffix from whichever of album, artist and year are non-empty, in that
				// order and separated by commas. Example: title Song, album A, artist B and no
				// year give Song (A, B).
				if (hasAlbum || hasArtist || hasShoutcast)
				{
					String info = "";

					info += " (";

					if (hasAlbum)
					{
						info += item.album;
						if (hasArtist)
						{
							info += ", " + item.artist;
						}
						if (hasShoutcast)
							info += ", " + item.year;
					}
					else if (hasArtist)
					{
						info += item.artist;
						if (hasShoutcast)
							info += ", " + item.year;
					}
					else if (hasShoutcast)
						info += item.year;

					info += ")";

					text += info;
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to string, whose format takes one argument.
		return getString(R.string.listening_to, text);
	}

	// pending sound requests

	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which sound request (1 ringtone, 2 notification,
	 * 3 alarm) and which row are waiting while the permission dialogs and the system settings
	 * screen are up; -1 means nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Whether the options menu keeps the refresh item; set for expandable playlists and carried
	 * through instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh menu item once the menu exists; updateRefreshAction and hideRefreshProgress swap
	 * its action view between a spinner and nothing.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner requested before the menu existed, so onCreateOptionsMenu can apply it
	 * later; it is saved across recreation.
	 */
	private boolean progressPending;

	// services

	private Radio5603.CacheSyncTask syncTask;

	// ui

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, read from its scroll view on save and
	 * scrolled back to after layout.
	 */
	int trackInfoScrollY;
	/**
	 * One Toast is reused, so quick successive messages replace its text instead of queueing
	 * separate toasts.
	 */
	private Toast toast = null;
	/**
	 * The visibility the blinker applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * True when the playlist is managed by Radio5603_PlaylistManager (loaded, expanded and saved
	 * by it) rather than built only from resource arrays; onRestart and onStop check it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * -1 until onCreate fills it from AppResources.getThemeId; the fallback share text passes it
	 * to getAppName.
	 */
	int themeColor = -1;

	// track info

	AudioItem pendingInfoItem;
	/**
	 * The background task fetching track info; onDestroy and the progress dialog's cancel listener
	 * cancel it and null it.
	 */
	TrackInfoTask infoTask;
	/**
	 * True while the track info dialog should be shown; saved so that a recreated activity knows
	 * it, and cleared by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * The track fields below are filled by onTrackInfoLoaded, saved and restored with the instance
	 * state, and copied into the dialog by onPrepareDialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Compared with a uri by isNewTrackInfo; volatile, so a write from one thread is seen by
	 * others.
	 */
	volatile String lastBadHtml;

	// recycler view

	protected RecyclerView recyclerView;
	/**
	 * recyclerView and layoutManager are set in onCreate; several methods call
	 * recyclerView.getAdapter() without a null check and rely on that.
	 */
	protected LinearLayoutManager layoutManager;

	// track to play once the playlist is available

	private int autoPlayIndex = -1;

	// saving and loading the playlist

	private void savePlaylist()
	{
		// The playlist itself goes to the manager through the static setCurrentPlaylist before the
		// service starts, because the intent only carries the file name.
		Intent svc = new Intent("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.action.SAVE", null, this, Radio5603_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio5603_playlist.json");
		Radio5603_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svc);
	}

	/**
	 * maxAge is in milliseconds; onCreate and onRestart pass 86400000, which is 24 × 60 × 60 ×
	 * 1000, one day, or 0. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent svc = new Intent("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.action.LOAD", null, this, Radio5603_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio5603_playlist.json");
		svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(svc);
	}

	/**
	 * Builds an automatic playlist shell with the current shuffle mode and repeat OFF and
	 * publishes it through the static slot. The manager then fills it from the four resource
	 * arrays and saves it to the JSON file, and replies with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent svc = new Intent("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio5603_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio5603/radio_playlist_146358_130378_5603";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name becomes the playlist id, the same id the resource-built playlist in
		// onCreate gets.
		expander.id = getClass().getName();
		Playlist p = expander.build();
		Radio5603_PlaylistManager.setCurrentPlaylist(p);

		svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio5603_track_files);
		svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio5603_track_titles);
		svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio5603_track_descriptions);
		svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio5603_track_types);

		// attach the save filename
		svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio5603_playlist.json");

		// Saving is delegated to the manager here, which is why the EXPANDED handler does not call
		// savePlaylist.
		svc.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// start the task
		startService(svc);

		// Starts the refresh spinner, or records it as pending if the menu is not built yet.
		updateRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, restores the saved
	 * scroll row and runs any pending auto-play. It returns at once when onCreate has not set up
	 * the list yet.
	 */
	private void setupRecyclerAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// create and assign the adapter
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio5603));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// restore the scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The row comes from getPreferences under listIndex, written by savePlaybackState; with
		// nothing saved it scrolls to row 0.
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// start the first track if needed
		if (playlist != null && audioService != null)
		{
			// A start track only plays when the service is stopped, or paused on a different
			// playlist. Example: autoPlayIndex 2 while the service plays another playlist leaves
			// playback alone, and the index is still cleared to -1.
			if (autoPlayIndex >= 0)
			{
				boolean copyRunning = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					playTrack(autoPlayIndex);
				}
				else if (audioService.isPaused() && copyRunning == false)
				{
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else if (autoPlayPending)
			{
				boolean copyRunning = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					// fire up the starting track
					playTrack(0);
				}
				else if (audioService.isPaused() && copyRunning == false)
				{
					// fire up the starting track
					playTrack(0);
				}
			}
			// Cleared only when both the playlist and the service exist; otherwise the request
			// waits for onServiceConnected.
			autoPlayPending = false;
		}
	}

	// private methods

	private void playTrack(int position)
	{
		// The index is set before the service gets the playlist, so the service's copy already
		// points at the chosen track.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem item = null;
		// The item is read through the adapter, so nothing plays until setupRecyclerAdapter has
		// attached one, and nothing plays without a service either.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistAdapter != null)
			item = playlistAdapter.getItem(position);

		if (item != null)
		{
			if (audioService != null)
			{
				// The service always gets this activity's playlist with auto-play off before the
				// PLAY intent carrying the track index starts it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				bindIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);

				// start the audio process
				startService(bindIntent);

				// Nulling titleView marks the title as stale so the next refreshPlaybackState
				// rewrites it.
				titleView = null;

				// If not bound yet, the same PLAY intent is used to bind; refreshPlaybackState
				// then runs from onServiceConnected instead of here.
				if (!serviceBound)
				{
					// connect to the audio process
					serviceBinding = true;
					bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackState();
				}
			}
		}
	}

	/**
	 * Copies the service position into the seek bar, when one exists, and into the time text,
	 * posting itself again one second later while the service is playing; it stops once playback
	 * stops or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// Rescheduling depends on isPlaying, so one tick after a pause or stop ends
					// the loop.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The view is looked up lazily and cached; with no such view the text is dropped.
	 */
	private void setTimeText(String text)
	{
		if (timeView == null)
			timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(text);
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * instance state.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(newTitle);
	}

	/**
	 * Maps a RingtoneManager sound type to its label string; any other type throws
	 * IllegalArgumentException. The callers in this class only pass the ringtone, notification and
	 * alarm types.
	 */
	private String getSoundTypeName(int type)
	{
		int id = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Checks in this order, with a toast for each failure: external storage mounted, a playlist
	 * present, a valid row with an item, not a live stream, and, for ringtones only, a
	 * phone-capable device. Then it starts SetRingtoneService with the item, the playlist folder
	 * and the sound type.
	 */
	private void setSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE)
					{
						// The service gets the whole item plus the playlist folder, and does the
						// work off this screen.
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A colour of -1 means derive it from the toolbar theme's text colour; if no toolbar theme is
	 * found, primaryColor keeps its previous value. The play, pause and stop icons and the title
	 * and time texts are then tinted with primaryColor.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			// no color given, derive it from the toolbar theme
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));

				primaryColor = color;
			}
		}
		else
			primaryColor = color;

		// secondaryColor starts as primaryColor and becomes the toolbar theme's accent colour when
		// a theme exists; the views tinted below only use primaryColor.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			int baseColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
			secondaryColor = baseColor;
		}

		ImageView viewP = (ImageView)findViewById(R.id.play);
		if (viewP != null)
			viewP.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView viewP2 = (ImageView)findViewById(R.id.pause);
		if (viewP2 != null)
			viewP2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView viewT = (TextView)findViewById(R.id.track_title);
		if (viewT != null)
			viewT.setTextColor(primaryColor);
		TextView viewT2 = (TextView)findViewById(R.id.time_current);
		if (viewT2 != null)
			viewT2.setTextColor(primaryColor);
		ImageView viewS = (ImageView)findViewById(R.id.stop);
		if (viewS != null)
			viewS.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The pending request and row are stored first, because every asynchronous path below (the
	 * rationale dialog, the permission result) reads them from these fields.
	 */
	private void setSoundWithPermission(int requestCode, int contextItemIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = contextItemIndex;

		// With storage permission already granted, the sound is set at once and the pending state
		// is cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// request codes 1, 2 and 3 stand for ringtone, notification and alarm
			switch (requestCode)
			{
				case 1:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			return;
		}

		// The rationale dialog only appears after an earlier denial. Its OK button requests the
		// permission with the pending code as request code, so onRequestPermissionsResult sees 1,
		// 2 or 3.
		boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// If the user previously denied this permission then show a message explaining why this permission is needed
		if (shouldProvideRationale)
		{
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio5603.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
		}
		else
		{
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
	}

	/**
	 * Opens the system screen for changing settings for this package with request code 50;
	 * onActivityResult continues the chain with the stored request and row.
	 */
	private void requestSettingsPermission(int requestCode, int contextItemIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = contextItemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The package URI selects this app on the system settings screen.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; cancelling
	 * goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Back from the settings screen: if writing settings is now allowed, the chain moves
			// on to the storage permission step; otherwise the pending request is dropped.
			case 50:
				if (canWriteSystemSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 match the sound types used in setSoundWithPermission. An empty grant
	 * array means the request was cancelled, and nothing is set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// permission was granted
						setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case 2:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// permission was granted
						setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case 3:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						// permission was granted
						setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// event responses

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action and its item id encodes the row index, which
	 * onContextItemSelected decodes. Nothing is added for an invalid row.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Group 6 opens the track info dialog.
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs both the flag and a phone-capable device; the notification,
			// alarm and share entries only need their flags.
			if (ringtoneAllowed && isPhoneAvailable())
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the row index and the group id selects the action. Every group listed
	 * below returns true even when it did nothing; only unknown groups go to the superclass. Paths
	 * that return early skip the analytics calls at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 is treated as no row and left to the superclass.
		int contextItemIndex = item.getItemId();
		if (contextItemIndex != -1)
		{
			boolean handled = false;
			switch (item.getGroupId())
			{
				// Setting a sound needs the permission to write system settings first and then
				// storage permission; the request code (1, 2 or 3) travels through both steps.
				case 1:
					if (ringtoneAllowed)
					{
						if (canWriteSystemSettings())
						{
							setSoundWithPermission(1, contextItemIndex);

							return true;
						}
						else
						{
							requestSettingsPermission(1, contextItemIndex);

							return true;
						}
					}
					break;
				case 2:
					if (notificationAllowed)
					{
						if (canWriteSystemSettings())
						{
							setSoundWithPermission(2, contextItemIndex);

							return true;
						}
						else
						{
							requestSettingsPermission(2, contextItemIndex);

							return true;
						}
					}
					break;
				case 3:
					if (alarmAllowed)
					{
						if (canWriteSystemSettings())
						{
							setSoundWithPermission(3, contextItemIndex);

							return true;
						}
						else
						{
							requestSettingsPermission(3, contextItemIndex);

							return true;
						}
					}
					break;
				// Shares the formatted now-playing text of the selected row; formatNowPlaying
				// already uses the uri when there is no title.
				case 4:
					if (shareAllowed)
					{
						Intent share = null;
						String shareText = "";
						if (playlist != null)
						{
							AudioItem selected = playlist.getItem(contextItemIndex);
							if (selected != null)
							{
								shareText = formatNowPlaying(selected);

								// The app-name fallback only applies when the formatted text is
								// empty.
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to,
										AppResources.getAppName(this, themeColor));
								}

								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (share != null)
						{
							startActivity(share);

							return true;
						}
					}
					break;
				// Download then play: builds a PendingIntent that starts AudioService on this row
				// with this playlist id, and hands it to the cache service, which is given it to
				// fire after the download.
				case 11:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(contextItemIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Separate codes from RequestCodes.next keep the play and reload
								// PendingIntents from replacing each other, since PendingIntents
								// with the same code and an equal intent are shared.
								int requestCode = RequestCodes.next();
								Playlist p = playlist;
								String title = audioItem.title;

								Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", contextItemIndex);
								playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
								if (p != null)
									playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", p.id);
								playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio5603_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);

								Intent loadIntent = Radio5603_PlaylistManager.createLoadIntent(this, "Radio5603_playlist.json");
								// Nested inside the play intent: a PendingIntent that reloads the
								// playlist JSON through the manager.
								PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
								playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

								pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null)
								{
									// A bound cache service is called directly; without one, the
									// same request goes out as a DOWNLOAD intent with AUTOPLAY and
									// the play PendingIntent.
									if (cacheService != null)
										cacheService.download(audioItem.uri, false, true, pendingIntent);
									else
									{
										Intent download = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										download.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
										download.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
										download.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pendingIntent);

										// start the caching
										startService(download);
									}
									handled = true;
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
					}
					break;
				// Download only: the same checks as group 11, but no playback follows.
				case 12:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(contextItemIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (cacheService != null)
									cacheService.startDownload(audioItem.uri);
								else
								{
									Intent download = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
									download.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);

									// start the caching
									startService(download);
								}
								return true;
							}
						}
					}
					break;
				// Cancel needs a bound cache service; with none, nothing is cancelled and the
				// group falls through to return true.
				case 13:
					{
						if (playlist != null)
						{
							if (cacheService != null)
							{
								AudioItem audioItem = playlist.getItem(contextItemIndex);
								if (audioItem != null)
								{
									cacheService.cancelDownload(audioItem.uri);

									return true;
								}
							}
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
					{
						playTrack(contextItemIndex);
						handled = true;
					}
					break;
				case 15:
					{
						playTrack(contextItemIndex);
						handled = true;
					}
					break;
				// Pause, and stop in group 17, only act when the row is the current track of the
				// playlist the service holds.
				case 16:
					{
						boolean curPlaying = false;
						if (audioService != null && playlist != null)
						{
							Playlist temp = audioService.getPlaylist();
							curPlaying = playlist.isSamePlaylist(temp) && playlist.isCurrentIndex(contextItemIndex);
						}

						if (curPlaying)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);

							return true;
						}
					}
					break;
				case 17:
					{
                        boolean curPlaying = false;
                        if (audioService != null && playlist != null)
                        {
                            Playlist temp = audioService.getPlaylist();
                            curPlaying = playlist.isSamePlaylist(temp) && playlist.isCurrentIndex(contextItemIndex);
                        }

                        if (curPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);

                            return true;
                        }
					}
					break;
				// Resets playback progress: if the row is the current track, the player is reset
				// first; then the cache service records progress 0 for the row's uri and the list
				// is redrawn.
				case 18:
					{
                        boolean updated = false;
                        if (audioService != null && playlist != null)
                        {
                            Playlist temp = audioService.getPlaylist();
                            boolean curPlaying = playlist.isSamePlaylist(temp) && playlist.isCurrentIndex(contextItemIndex);

							if (curPlaying)
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								// stop the player because the current item is selected
								audioService.reset();
								if (cacheService != null)
									cacheService.updateProgress(playlist.getItemUri(contextItemIndex), 0);

								updated = true;
							}
							else if (cacheService != null)
							{
								cacheService.updateProgress(playlist.getItemUri(contextItemIndex), 0);

								updated = true;
							}

							if (updated)
							{
								// update the list
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();

									return true;
								}
							}
                        }
					}
					break;
				// Deletes the row's cached file, through the bound cache service or else through a
				// DELETE intent.
				case 19:
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(contextItemIndex);
							if (audioItem != null)
							{
								if (cacheService != null)
									cacheService.deleteCachedFile(audioItem.uri);
								else
								{
									Intent delintent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									delintent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);

									// delete the cached files
									startService(delintent);
								}

								return true;
							}
						}
					}
					break;
				// The fetch itself starts in onPrepareDialog(3), which reads pendingInfoItem; this
				// branch only arms it and shows the progress dialog.
				case 6:
					{
						// display the track info
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(contextItemIndex);
							if (audioItem != null)
							{
								audioItem.type.isLiveStream();
								pendingInfoItem = audioItem;
								showDialog(3);
							}
						}

						return true;
					}
				default:
					return super.onContextItemSelected(item);
			}

			// Reached only by groups that set handled; all others that fall through skip these
			// calls.
			if (handled)
			{
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Always returns radio_event, the lowercased type followed by _event.
	 */
	private static String getAnalyticsEventName()
	{
		String type = "Radio";
		return type.toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends a PLAY intent for the playlist's current index (0 without a playlist), pause and
	 * stop send their service actions, and prev and next either tell the service or move the list
	 * selection. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat
	 * indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			// Nothing happens before the service is connected.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				bindIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				bindIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);

				// start the audio process
				startService(bindIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// ask the service if it plays this playlist, else move the selection in the list
			if (isCurrentPlaylistPlaying())
			{
				// isCurrentPlaylistPlaying only returns true with a non-null audioService, so the
				// service calls here are covered.
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					// When the service is on another playlist, only the local selection moves and
					// the rows are redrawn to show it.
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// ask the service if it plays this playlist, else move the selection in the list
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					// MANUAL marks this as a user step rather than an automatic advance.
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Without a playlist the mode reads as OFF, so one press moves it to ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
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

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// make the ad
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/*
	 * Events
	 */

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// The mode goes onto both the local playlist and the service's playlist, since the two can
		// be separate objects, and is saved under PLAYLIST_MODE.
		if (playlist != null)
			playlist.shuffleMode = mode;

		// also set the mode on the playlist in the service
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		// commit writes synchronously, so the mode is on disk before the toast shows.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// show a toast
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The service applies the repeat mode through its own setter, the local playlist gets the
	 * field directly, and the mode is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// show a toast
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	// helper methods

	private SharedPreferences getPrefs()
	{
		// A named preferences file, separate from the activity's getPreferences file that holds
		// the list position.
		return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the local playlist's mode first, then the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row, plus the playlist's player state and current index, into
	 * the activity's own preferences; setupRecyclerAdapter reads listIndex back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// save the scroll position so it can be restored later
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, e.g. an empty list, and is stored as 0.
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// save the list view index and player state
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds the same playlist as this activity; most UI
	 * updates and the receiver guard depend on this.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The write-settings check only exists from API 23 (M); below that the method returns true.
	 */
	private boolean canWriteSystemSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices without
	 * telephony, returns false.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Puts the spinner layout on the refresh item, or, with no menu yet, sets progressPending so
	 * onCreateOptionsMenu applies it.
	 */
	private void updateRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	/**
	 * Removes the spinner and clears any pending request for one.
	 */
	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		progressPending = false;
	}

	private void showToast(String m)
	{
		if (m != null && m.length() > 0)
		{
			// The toast is created once with empty text and then reused.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(m);
				toast.show();
			}
		}
	}

	/**
	 * True for any non-null uri other than lastBadHtml.
	 */
	private boolean isNewTrackInfo(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the cache service maps it to.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Hands newPlaylist to the service, first carrying the service's current track and player
	 * state into it. If the service holds a different playlist, as judged by isSamePlaylist, it
	 * returns without handing anything over; if the service has none, newPlaylist is handed over
	 * as it is.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				// Playlist.prepare runs before the matches comparison.
				Playlist.prepare();
				// Callers assign the field before calling, so this compares the service's playlist
				// with the new one; when they match, no index search is needed and only the state
				// is copied.
				if (!audioPlaylist.matches(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(newPlaylist))
						return;

					// keep the service's current track selected in the new playlist
					int index = audioPlaylist.getCurrentIndex();
					// The service playlist's index is reused only when it still points at the
					// service's current item. Otherwise the item is searched in the new playlist,
					// first as an item, then by uri. Example: the service is on index 4, holding
					// the current item, so the new playlist also selects 4.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null)
						{
							index = newPlaylist.indexOf(audioServiceItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(audioServiceItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state, so later comparisons see
				// the current state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Ends the track info lookup: no task runs and no item waits for its info. */
	void cancelProgressHandlers()
	{
		infoTask = null;
		pendingInfoItem = null;
	}

	/** Newly filled track info fields show from the top of the dialog. */
	void initTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/** Keeps the screen on for a minute, so the track info dialog can be read. */
	void acquireTrackInfoWakeLock()
	{
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Radio5603:TrackInfo").acquire(60000L);
	}

	/**
	 * Called when a track info fetch finishes; the task and pending item are cleared at once, and
	 * the dialog work is posted to the main thread handler.
	 */
	void onTrackInfoLoaded(final AudioItem item, final StreamInfo info)
	{
		infoTask = null;
		pendingInfoItem = null;

		// update the dialog on the ui thread
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed, not just dismissed, so the next
					// showDialog(3) rebuilds it and onPrepareDialog starts a fresh fetch.
					removeDialog(3);

					if (info != null && info != StreamInfo.empty())
					{
						final String crlf = System.getProperty("line.separator");
						// With a song title, the dialog title is the item title, two line breaks
						// and the song title. Example: Station and Tune give Station, a blank
						// line, then Tune.
						trackTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
						// A non-zero status reads as online. Listener counts, peak, maximum and
						// bitrate follow, one per line.
						trackShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ crlf +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ crlf +
							getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ crlf +
							getString(R.string.metadata_max_listeners, info.maxListeners)
							+ crlf +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are emptied, so onPrepareDialog hides those sections;
					// the description comes from the item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	// activity methods

	// Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass runs first so the views looked up below exist.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set the toolbar title
		setToolbarTitle(R.string.Radio5603_activity_title);

		// inflate the music controls viewstub
		ViewStub clazzMusicControls = (ViewStub)findViewById(R.id.music_controls);
		if (clazzMusicControls != null)
		{
			clazzMusicControls.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout; if
			// inflation yields nothing, the stub is hidden.
			clazzMusicControls.setInflatedId(-1);
			if (clazzMusicControls.inflate() == null)
				clazzMusicControls.setVisibility(View.GONE);
		}

		// assign control events
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// create the recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only computed when still unset.
		if (themeColor == -1)
			themeColor = AppResources.getThemeId(this);

		// Set when a track info fetch was in flight before recreation; it makes the playlist load
		// below use a max age of 0.
		boolean getInfo = false;

		// get activity state
		if (savedInstanceState != null)
		{
			// Keys mirror onSaveInstanceState; restoring statusText rewrites the title right away.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				getInfo = true;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// if we were passed in an item, play that first
		Intent intent = getIntent();
		// The start track is read only on a fresh launch, so a recreated activity does not replay
		// it.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Only starts work when the manager is not already loading or expanding; otherwise the
		// manager's pending broadcast delivers the playlist.
		if (!Radio5603_PlaylistManager.isLoadingOrExpanding(this))
		{
			// an expandable playlist is loaded by the playlist manager, otherwise it is built from the resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio5603_track_types, R.array.Radio5603_track_files);
			if (playlistExpandable)
			{
				// Example: a fresh launch without track info calls loadPlaylist(86400000); while
				// track info is showing or being fetched it passes 0.
				needRefreshAction = true;

				// kick off the playlist load task
				loadPlaylist(!showingTrackInfo && !getInfo ? 86400000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built straight from the four resource arrays with
				// the same path, id and modes as expandPlaylist, and the adapter is attached at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio5603/radio_playlist_146358_130378_5603";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio5603_track_files, R.array.Radio5603_track_titles, R.array.Radio5603_track_descriptions, R.array.Radio5603_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();

				setupRecyclerAdapter();
			}
		}
		else
		{
			// Only a fresh launch recomputes expandability; a recreated activity keeps the
			// restored flags.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio5603_track_types, R.array.Radio5603_track_files);

				needRefreshAction = playlistExpandable;
			}
			// Restores the spinner when an expansion is still running.
			if (Radio5603_PlaylistManager.isExpanding(this))
			{
				// if we're already expanding, make sure we show the progress
				updateRefreshAction();
			}
		}

		// set the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// The display may be null, in which case rotation stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// apply the theme color until the toolbar swatch is ready
		applyThemeColor(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The share item is forced onto the action bar with its icon when shareVisible, and removed
	 * otherwise. The refresh item is kept only when needRefreshAction, and a spinner requested
	 * before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				updateRefreshAction();
		}
		else
		{
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}
		// The superclass's three-argument variant receives the inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Menu actions; the returned value is true when handled here, otherwise whatever the
	 * superclass returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved before expanding because the adapter will get a new
			// playlist and setupRecyclerAdapter restores it from preferences.
			case R.id.refresh:
				{
					// save position, since the list will be reloaded
					savePlaybackState();

					expandPlaylist();

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
				}
				break;

			// Prefers the service's now-playing text unless it is empty or no_track, appending the
			// uri for remote items. Without a current service track, the playlist's selected item
			// is formatted instead, and the app name is the last fallback.
			case R.id.share:
				{
					String shareText = "";
					if (audioService != null && audioService.hasCurrentTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, title);

						AudioItem item2 = audioService.getCurrentItem();
						if (item2 != null && item2.isRemote())
						{
							if (shareText.length() > 0)
								shareText += " ";
							shareText += item2.uri;
						}
					}
					else
					{
						if (playlist != null && playlist.getCurrentIndex() != -1)
						{
							AudioItem selected = playlist.getCurrentItem();
							shareText = formatNowPlaying(selected);
						}
					}
					if (shareText.length() == 0)
					{
						shareText = getString(R.string.listening_to,
							AppResources.getAppName(this, themeColor));
					}

					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

					startActivity(share);

					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.stop:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					handled = true;
				}
				break;

			default:
				break;
		}
		// Equivalent to handled || super.onOptionsItemSelected(item).
		return handled ? true : super.onOptionsItemSelected(item) ? true : false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int opaqueColor, int transparentColor)
	{
		// -1 means no opaque colour; the music controls background then stays unchanged, but the
		// transparent colour is still applied as the tint.
		if (opaqueColor != -1)
		{
			toolbarColor = opaqueColor;

			// set the music controls background color
			LinearLayout clazzMusicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (clazzMusicControls != null)
				clazzMusicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(transparentColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is only read while the dialog is showing and its view exists;
		// otherwise the last stored value is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saving the scroll row and player state here covers every path out of the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// save the playback state
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed based on the manager's last
	 * status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus message = Radio5603_PlaylistManager.readStatus(this);
			if (message == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (message == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds the audio service with a START intent unless already bound or binding, registers the
	 * three local receivers once each, and syncs the UI with whatever the service holds.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// get the current player type
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			// bind to the audio service
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// register for broadcasts from the audio service
		if (audioReceiver == null)
		{
			// Local broadcasts stay inside this app's process; the filters list every action this
			// screen listens for.
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// register for broadcasts from the playlist manager
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio5603.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// update the audio progress
		refreshPlaybackState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio5603_PlaylistManager.isSavingOrExpanding(this))
		{
			// ask the playlist manager service to save this playlist
			savePlaylist();
		}

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// unbind the audio service
		if (serviceBound)
		{
			// Only a completed binding is unbound here; both flags are reset so onStart binds
			// again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// unregister all the receivers
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling these views makes the next refresh look them up again and rewrite the title.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// cancel running info tasks
		if (infoTask != null)
		{
			// A running info task is cancelled, and audioService is dropped before the superclass
			// tears down.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while the info
	 * loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			// Cancelling the progress dialog cancels the running task and removes the dialog, so
			// the next showDialog(3) starts over.
			case 3:
				// progress dialog shown while the track info loads
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs every time a managed dialog is shown, so showDialog(3) starts a new fetch each time it
	 * is called.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Each section's heading, divider line and text are shown only when its field is
				// non-empty, and hidden otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					// fill in the track info
					TextView text;
					View heading;
					View line;
					TextView textView;

					// set the track title
					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
						text.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

					// set the track artist
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// set the track album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// set the track year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// set the shoutcast info
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					// set the track description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll offset is restored in a posted runnable, after the dialog
							// has laid out its content, and only when a description is present.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			// With no pending item, the progress dialog is removed on a later turn of the main
			// thread instead of fetching.
			case 3:
				if (pendingInfoItem != null)
				{
					final AudioItem item = pendingInfoItem;
					// Live streams are queried at their stream server; all other items are read
					// from a packaged asset or from their remote uri.
					if (item.type.isLiveStream())
					{
						if (isNewTrackInfo(item.uri))
						{
							String url = item.uri;

							pendingInfoItem = item;

							ShowTrackInfoFetchListener uiHandler = new ShowTrackInfoFetchListener(this, item);

							// get stream info from the streaming server
							StreamInfoTask task = new StreamInfoTask(uiHandler);
							infoTask = task;
							task.execute(url);
						}
						else
						{
							// A uri equal to lastBadHtml skips the network and shows the item's
							// own title and description straight away.
							onTrackInfoLoaded(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingInfoItem = item;

						TrackInfoDialogListener uiHandler = new TrackInfoDialogListener(this, item);

						// Assets are opened by path, prefixed with the playlist folder when it is
						// non-empty. Example: folder Radio5603 and uri a.mp3 give Radio5603/a.mp3.
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(uiHandler);
							infoTask = task;
							try
							{
								String path = item.uri;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
									path = playlist.folder + "/" + path;
								task.execute(getAssets().openFd(path));
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// An asset that cannot be opened clears the fetch state, removes
								// the progress dialog and shows the uri in an alert.
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											removeDialog(3);

											StringBuffer buffer = new StringBuffer();
											buffer.append("Unable to read file:\n");
											buffer.append(item.uri);
											new AlertDialog.Builder(Radio5603.this).setMessage(buffer.toString()).show();
										}
									});
								}
							}
						}
						else
						{
							// Remaining items go to RemoteInfoTask with their uri.
							RemoteInfoTask task = new RemoteInfoTask(uiHandler);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
				}
				break;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Fixed analytics values: the activity title string and the type Radio.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio5603_activity_title);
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

	/**
	 * Candidate parent screens come from a string array resource.
	 */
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

	/**
	 * The shared static helper decides reachability for the material variant.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with what the service is
	 * playing, off the main thread; onPostExecute redraws the rows when anything changed. The loop
	 * checks isCancelled on every row, so onStop's cancel ends it early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Boolean doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without both a playlist and a bound cache service, the result stays false.
			if (playlist != null && cacheService != null)
			{
				boolean networkAvailable = NetworkState.isAvailable();
				boolean networkWiFi = NetworkState.isWifiConnected();

				if (audioService != null)
				{
					boolean curPlay = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, current is AudioItem.empty(), and
					// curPlay being false keeps the playback status branch below from running.
					AudioItem current = curPlay ? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							boolean m = item.matches(current);

							// Only rows the cache service already tracks get file and queue
							// checks.
							if (cacheService.isTracked(uri))
							{
								CacheItem citem = cacheService.getCacheItem(uri);
								// A row marked downloaded loses that mark when the network is down
								// or the file is gone. A row in DOWNLOADED state without the mark
								// gets the mark if the file exists, or falls back to NONE.
								if (citem.downloaded)
								{
									// the downloaded file must still exist
									if (!(networkAvailable && cachedFileExists(citem.fileName)))
									{
										cacheService.setDownloaded(uri, false);

										changed = true;
									}
								}
								else if (citem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (networkAvailable && cachedFileExists(citem.fileName))
									{
										cacheService.setDownloaded(uri, true);
									}
									else
									{
										cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = citem.state;
								// Queued downloads only start on Wi-Fi, and never for live streams
								// or non-downloadable items.
								if (networkWiFi && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										// start the caching engine
										cacheService.startDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!curPlay || !m))
								{
									// this audio item is not the one currently playing
									cacheService.updateStatus(uri, CacheItem.CacheState.STOPPED);

									changed = true;
								}
							}

							// The row being played gets STREAMING, PLAYING or PAUSED from the
							// service state; a stopped current row is skipped and leaves changed
							// as it was.
							if (curPlay && m)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										cacheService.updateStatus(uri, CacheItem.CacheState.STREAMING);
									else
										cacheService.updateStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else if (audioService.isPaused())
									cacheService.updateStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;

								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service connection, only the file checks run and no playback
					// status is written.
					int count = playlist.size();
					String uri;
					CacheItem citem;
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							uri = item.uri;
							if (cacheService.isTracked(uri))
							{
								citem = cacheService.getCacheItem(uri);
								if (citem.downloaded)
								{
									if (!(networkAvailable && cachedFileExists(citem.fileName)))
									{
										cacheService.setDownloaded(uri, false);

										changed = true;
									}
								}
								else if (citem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (networkAvailable && cachedFileExists(citem.fileName))
									{
										cacheService.setDownloaded(uri, true);
									}
									else
									{
										cacheService.updateStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cs = cacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		// can use UI thread here
		@Override
		protected final void onPostExecute(Object result)
		{
			// onPostExecute runs on the main thread, so the adapter can be told to redraw here; a
			// cancelled task skips the redraw.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
