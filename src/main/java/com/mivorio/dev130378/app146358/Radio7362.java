/*
 * Shows a radio playlist, either loaded or expanded by Radio7362_PlaylistManager or built straight
 * from the track resource arrays, and drives playback through a bound AudioService. Row taps,
 * control buttons and menu items become start-service intents for AudioService, AudioCacheService,
 * SetRingtoneService or the playlist manager. The results come back as local broadcasts, and the
 * inner receivers turn them into title, time, seek bar and list updates. The playlist field is
 * shared with the service: on connection or reload the activity either hands its playlist over or
 * adopts the service's equal copy, so both move one current index. onStart binds and registers the
 * receivers; onStop saves, unbinds and unregisters them; onSaveInstanceState and onCreate carry
 * the track-info dialog across recreation.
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

/**
 * Radio playlist screen. It lists the tracks, binds to AudioService for playback, works with
 * AudioCacheService when one is connected, and follows both through local broadcasts registered in
 * onStart and removed in onStop.
 */
public class Radio7362 extends MivorioActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set when the playlist can be expanded. onCreateOptionsMenu keeps the refresh item only while
	 * this is true and removes it otherwise. The flag is saved under NeedRefreshAction so a
	 * recreated screen keeps the same menu while the manager is still busy.
	 */
	private boolean needRefreshAction;
	/**
	 * Saved under StartProgressWhenActionReady, so a spinner requested before a configuration
	 * change comes back once the new options menu is built and onCreateOptionsMenu replays it.
	 */
	private boolean progressWhenReady;
	/**
	 * Null until the options menu is built, and also null when the menu has no refresh entry.
	 * showRefreshProgress and hideRefreshProgress check it before touching the action view.
	 */
	private MenuItem refreshItem;
	private boolean retainingInstance;
	/**
	 * Result of Playlist.isExpandable on the track resources. It gates saving in onStop and the
	 * reload logic in onRestart, and it is restored from instance state when the manager is still
	 * loading or expanding at creation.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 automatically. refreshPlaylistView and onServiceConnected both
	 * consume it, whichever finds a connected service first, and onCreate starts it at false.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means no request. It is reset to -1 as soon as a connected service has seen it, whether or
	 * not the track was played.
	 */
	private int autoPlayTrack = -1;
	private static boolean defaultEnabled = true;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	private static MivorioActivity.ActivityHelper activityChecker = new MivorioActivity.ActivityHelper();
	@Override
	protected boolean isParentReachable() { return activityChecker.isReachable(this, "material"); }

	/**
	 * Registered in onStart for the five AudioService broadcast actions and unregistered in
	 * onStop, so it only reacts while the activity is started. Every branch depends on the service
	 * holding this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored entirely, errors and positions included, unless the service
			// holds this activity's playlist.
			if (!isPlaylistPlaying())
				return;

			// Each STATE_CHANGED brings the buttons, the time text and the blinking in line with
			// the new state, then redraws every row so the list reflects it.
			if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action))
			{
				String playerStateName = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws on null or on an unknown name.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);

				switch (playerState)
				{
				// Stopped resets progress. The seek bar is looked up again here because onStop
				// drops it, then set to 0 together with a 0:00 time.
				case Stopped:
					if (seekBar == null)
						findSeekBar();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");

					updatePlayPauseButtons(false);
					// Stopping the blink timer can leave the time hidden mid-blink, so it is
					// forced visible again.
					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					// The "no track" text stays in place; any other title is blanked when playback
					// stops.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				// Preparing shows the service's now-playing text at once and already shows the
				// pause button, while the position is reset to 0:00 until playback begins.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				// Playing leaves the title, time and progress updater to updatePlaybackUi, then
				// shows pause and ends any blinking left over from a pause.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkTimer != null && currentTimeView != null)
					{
						blinkTimer.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused starts the blink timer so the frozen time flashes; a later Stopped,
				// Preparing or Playing broadcast stops it and makes the time visible again.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;

				default:
					break;
				}

				// recyclerView is assigned in onCreate, before this receiver is registered in
				// onStart.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// SEEK_POSITION goes straight to the seek bar and to TimeFormatter, so it uses
					// the same unit as AudioService.getPosition; a missing extra counts as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					// Without a seek bar, as after onStop, only the time text follows the
					// position.
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows the "no track" string. While the service is stopped,
				// other text is replaced by an empty title unless the screen currently shows "no
				// track", matching the Stopped handling above.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
				}
				// Example: an empty NOW_PLAYING_TEXT shows the no_track string, while a real title
				// arriving when the service is stopped and the screen shows another title becomes
				// an empty title.
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the current title as it is.
				String message = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Receives the outcome of the SetRingtoneService request started in setAsSound. It is
	 * registered and removed together with the other receivers in onStart and onStop.
	 */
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * -1 until onCreate fills it from AppResources.getThemeId. It is passed to
	 * AppResources.getAppName for the share text used when nothing else can be described.
	 */
	int themeColor = -1;

	/**
	 * Tint for the play, pause and stop icons and for the title and time text. applyThemeColor
	 * replaces it; this starting value stays in use only while no base color and no toolbar_theme
	 * attribute have been found.
	 */
	private int toolbarBaseColor = 0xDFFFFFFF;
	/**
	 * Derived in applyThemeColor from the base color through the toolbar theme, and equal to the
	 * base color when no toolbar theme exists.
	 */
	private int toolbarAccentColor = 0xDFFFFFFF;


	/**
	 * Handles the playlist manager's replies to LOAD, EXPAND and SAVE requests. LOADED and
	 * EXPANDED both install the manager's current playlist while carrying over the repeat and
	 * shuffle modes the user had chosen on the previous one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is overwritten below, because it compares the
				// service's playlist with the one this activity held until now. Moving it after
				// the assignment would compare against the new playlist instead.
				boolean replacingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Repeat and shuffle are read from the outgoing playlist, or from defaults and the
				// service, so a reload keeps the user's choices; whatever modes the loaded
				// playlist carried are overwritten below.
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// getCurrentPlaylist is the manager's static hand-off. A null result leaves the
				// old playlist, the list and the service unchanged.
				Playlist newPlaylist = Radio7362_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A freshly loaded playlist is saved back through the manager. The expanded
					// case below skips this, because the expand request already asks the manager
					// to save.
					savePlaylist();

					// When the service had no playlist or was on the previous version of this one,
					// it is pointed at the new object so the service and the list share it, with
					// player type 3 as in every other hand-off.
					if (replacingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// updatePlaybackUi does nothing unless the service now holds this playlist, so
					// reloading while another playlist plays leaves the controls alone.
					updatePlaybackUi();
					// A paused service on this playlist gets its blinking time back after the
					// reload.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no playlist could be loaded, it is rebuilt from the track resources; the
				// result arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Unlike the LOADED branch, updatePlaybackUi and the paused blink are not rerun
				// after an expansion; the list and the service hand-off are updated the same way.
				boolean replacingPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio7362_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (replacingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// hideRefreshProgress runs even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra is read under the generic PlaylistManager.extra prefix, not the
				// Radio7362-specific broadcast prefix used for the action names.
				String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if STATUS is not a PlaylistStatus name; a missing extra is
					// skipped above.
					PlaylistStatus result = PlaylistStatus.valueOf(status);
					switch (result)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Only expansion failures clear progress, because showRefreshProgress is
						// only started around expansion.
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Points the service at the given playlist, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// If the service holds no playlist, it simply receives the new one. If it holds a
			// different playlist, it is left untouched and the method returns. Otherwise the new
			// playlist's current index is moved to the track the service is on.
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				// Both callers in the receiver assign playlist = newPlaylist first, so this
				// compares the service's playlist with the incoming one. Index alignment only runs
				// when they do not match.
				if (!current.matches(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
						return;

					// Example: the service is on item 4 of its old list and item 4 is still the
					// playing item, so the search is skipped and the new playlist's index becomes
					// 4, provided 4 is valid in the new list.
					int currentIndex = current.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// being played. Otherwise the item is searched for in the new list, first as
					// an AudioItem and then by URI. An index of -1 or out of range leaves the new
					// playlist's index as it was.
					if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Example: if the playing track moved from position 4 to 7 in the
							// reloaded list, indexOf finds 7; if only the URI still matches,
							// indexOfUri finds it, and -1 leaves the new list's index untouched.
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new playlist carries the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service held no playlist or held the same playlist; the
			// different-playlist case has already returned, so another playlist is never replaced
			// here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so there is nothing to check at
	 * runtime.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE, as on Wi-Fi-only
	 * devices, disables ringtones.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True while dialog 2 shows filled fields. It is saved under ShowingTrackInfo so the content
	 * survives recreation, and in onCreate it makes the playlist load use a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Text shown by dialog 2, written by openTrackInfo and saved and restored under matching keys.
	 * onPrepareDialog hides an optional section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
	 * finishes, is cancelled or fails, or the activity is destroyed; it is parcelled under
	 * GettingTrackInfo.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URI of the last stream whose status page failed. It is written from the fetch listener
	 * callbacks and read when the next stream lookup is considered, and it is saved under
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True only for a non-null URI that differs from the last stream whose status page failed, so
	 * a failing stream is not queried again on every info request.
	 */
	private boolean newBadHtml(String message)
	{
		return (message != null && !message.equals(lastBadHtml));
	}

	/**
	 * Builds the share text. Example: title "Song", artist "Band", no album, year "1999" gives
	 * "Song (Band, 1999)". A shareable URI is appended after a space. Without a title, the URI
	 * alone is used. The result always passes through the listening_to format, even for a null
	 * item.
	 */
	private String describeNowPlaying(AudioItem audioItem)
	{
		String result = "";
		if (audioItem != null)
		{
			String track = audioItem.title;
			if (track != null && track.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: with only album "Live" and year "2001", "Song" becomes "Song (Live,
				// 2001)"; with only a year it becomes "Song (2001)"; with none of the three no
				// parentheses are added.
				if (hasArtist || hasAlbum || hasYear)
				{
					track += " (";
					if (hasArtist)
					{
						track = track + artist;
						if (hasAlbum)
							track = track + ", " + album;
						if (hasYear)
							track = track + ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							track = track + album;
							if (hasYear)
								track = track + ", " + year;
						}
						else
						{
							if (hasYear)
								track = track + year;
						}
					}
					track += ")";
				}
				// Only remote items get their URI appended, so local and asset items share just
				// the formatted text.
				if (audioItem.isRemote())
				{
					if (track.length() > 0)
						track += " ";
					track += audioItem.uri;
				}
				result = track;
			}
			else
			{
				// Without a title the URI is used on its own, whether or not the item is remote;
				// when that is also empty the argument stays empty.
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
					result = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Reconciles the cache service's records with files on disk and with what the player is doing.
	 * The activity field must be set before execute. onPostExecute refreshes the list only if
	 * something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		/**
		 * Outer activity read from the background thread; execute must not run before it is set.
		 * playlist, cacheService and audioService are all read through it during the pass.
		 */
		Radio7362 activity;

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground always returns a non-null Boolean, so the unboxing cannot fail.
			Boolean needsUpdate = (Boolean)result;

			// A cancelled task, as after onStop, leaves the list untouched even when records were
			// changed.
			if (!isCancelled())
			{
				if (needsUpdate && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			// Network and Wi-Fi state are read once per run, so a change during the loop is only
			// seen by the next run.
			boolean needsUpdate = false;
			boolean networkAvailable = false;
			boolean wifiAvailable = false;

			// Without both a playlist and a cache service, nothing is checked and false is
			// returned.
			if (!(activity.playlist != null && activity.cacheService != null))
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			else
			{
				networkAvailable = NetworkState.isAvailable();
				wifiAvailable = NetworkState.isWifiConnected();

				if (activity.audioService != null)
				{
					// Player-driven states are only written for this playlist's current row. When
					// the service holds another playlist, currentTrack is AudioItem.empty() and
					// the isCurrent checks below are also guarded by currentPlaylist.
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentTrack = null;
					if (currentPlaylist)
						currentTrack = activity.audioService.getCurrentItem();
					else
						currentTrack = AudioItem.empty();

					// The size is read once before the loop, and each pass checks isCancelled so a
					// cancel from onStop ends the scan early.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							// Cache records are keyed by the item's URI, the same key
							// getLocalPath, setDownloaded and updateStatus take.
							String key = audioItem.uri;

							boolean isCurrent = audioItem.matches(currentTrack);

							if (activity.cacheService.isTracked(key))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								// A DOWNLOADED record whose flag is not yet set is flagged if its
								// file exists, and otherwise reset to NONE. The file is only
								// looked for while networkAvailable is true; otherwise hasFile
								// stays false.
								if (!cacheItem.downloaded)
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean hasFile = false;
										if (networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											String path = activity.cacheService.getLocalPath(key);
											File f = new File(path);
											hasFile = f.exists();
										}
										if (hasFile)
										{
											activity.cacheService.setDownloaded(key, true);
										}
										else
										{
											activity.cacheService.updateStatus(key, CacheItem.CacheState.NONE);
										}
										needsUpdate = true;
									}
								}
								else
								{
									boolean hasFile = false;
									if (networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String path = activity.cacheService.getLocalPath(key);
										File f = new File(path);
										hasFile = f.exists();
									}
									// A record flagged as downloaded loses the flag when its file
									// cannot be found.
									if (!hasFile)
									{
										activity.cacheService.setDownloaded(key, false);
										needsUpdate = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued tracks start downloading only on Wi-Fi, and never for
								// live streams or items that are not downloadable.
								if (wifiAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.cacheService.startDownload(audioItem.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!currentPlaylist || !isCurrent))
								{
									activity.cacheService.updateStatus(key, CacheItem.CacheState.STOPPED);
									needsUpdate = true;
								}
							}

							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused. In any other state, continue skips the
							// needsUpdate flag.
							if (currentPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.updateStatus(key, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.updateStatus(key, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
									activity.cacheService.updateStatus(key, CacheItem.CacheState.PAUSED);
								else
									continue;
								needsUpdate = true;
							}
						}
					}
				}
				else
				{
					// With no player service bound, only the file checks run; no row is moved to
					// PLAYING, STREAMING, PAUSED or STOPPED.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String key = audioItem.uri;

							if (activity.cacheService.isTracked(key))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(key);
								if (!cacheItem.downloaded)
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean hasFile = false;
										if (networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											String path = activity.cacheService.getLocalPath(key);
											File f = new File(path);
											hasFile = f.exists();
										}
										if (hasFile)
										{
											activity.cacheService.setDownloaded(key, true);
										}
										else
										{
											activity.cacheService.updateStatus(key, CacheItem.CacheState.NONE);
										}
										needsUpdate = true;
									}
								}
								else
								{
									boolean hasFile = false;
									if (networkAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										String path = activity.cacheService.getLocalPath(key);
										File f = new File(path);
										hasFile = f.exists();
									}
									if (!hasFile)
									{
										activity.cacheService.setDownloaded(key, false);
										needsUpdate = true;
									}
								}
							}
						}
					}
				}
			}
			// This Boolean is the result that onPostExecute unboxes to decide whether to redraw.
			return new Boolean(needsUpdate);
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Cancelled and cleared in onStop, so a pass never outlives the started state.
	 */
	private CacheSyncTask syncTask;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes are the types chosen in requestSetAsSound: 1 ringtone, 2 notification, 3
		// alarm. Alarm is passed on as 4, because getSoundTypeName only accepts 1, 2 and 4. Other
		// codes belong to the base class. The pending fields are cleared whatever the outcome.
		int permissionType = -1;
		switch (requestCode)
		{
		case 1: permissionType = 1; break;
		case 2: permissionType = 2; break;
		case 3: permissionType = 4; break;
		}
		if (permissionType != -1)
		{
			// Only one permission is ever requested, so only the first result is checked. An empty
			// array, as after an interrupted request, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// pendingTrackIndex still holds the row parked by requestSetAsSound; it is cleared
				// just below whatever the answer was.
				setAsSound(pendingTrackIndex, permissionType);
			}
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

    /**
     * Parked request for setting a sound: the type 1 to 3 and the track index, both -1 when
     * nothing is pending. They are always set together and cleared together on every exit path.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * type is 1 ringtone, 2 notification, 3 alarm. It is also the permission request code that
     * onRequestPermissionsResult maps back. Track and type are parked in the pending fields
     * because the answer arrives asynchronously.
     */
    private void requestSetAsSound(final int type, final int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

		// Writing the sound file needs WRITE_EXTERNAL_STORAGE. When it is missing, an explanation
		// dialog comes first if the system asks for one; otherwise the system prompt is raised
		// directly with type as the request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							// The pending type doubles as the request code. The negative button
							// and cancelling both clear the pending fields.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio7362.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
		}
		else
		{
			// Same mapping as in onRequestPermissionsResult: 1, 2, 3 become 1, 2, 4.
			switch (type)
			{
			case 1: setAsSound(trackIndex, 1); break;
			case 2: setAsSound(trackIndex, 2); break;
			case 3: setAsSound(trackIndex, 4); break;
			}
			// Permission was already granted and the sound was requested, so nothing remains
			// pending.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
    }

	/**
	 * Offers the system WRITE_SETTINGS screen for this package. The answer returns in
	 * onActivityResult with request code 50, which reruns requestSetAsSound, so storage permission
	 * may still be asked for afterwards.
	 */
	private void requestWriteSettingsAndSetSound(final int type, final int trackIndex)
	{
		// Parked before the dialog because the answer arrives through onActivityResult after the
		// settings screen closes.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI opens the WRITE_SETTINGS page for this package directly
						// instead of the list of all apps.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
						// Request code 50 is the value onActivityResult checks before reading
						// canWriteSettings again.
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * soundType must be 1, 2 or 4, since getSoundTypeName throws for anything else. The checks run
	 * in order: external storage mounted, playlist present, valid index, not a live stream, and
	 * telephony for ringtones only. Each failure shows a toast and nothing is set.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		// Only MEDIA_MOUNTED passes, so read-only or removed external storage shows the no-storage
		// toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						// getSoundTypeName runs before the toast is built, so a soundType other
						// than 1, 2 or 4 throws here instead of showing a message.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds go
					// ahead on devices without a phone.
					if (!hasTelephony() && soundType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work itself happens in SetRingtoneService, whose result comes back as
					// RINGTONE_SET or ERROR broadcasts.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					// The service receives the item itself, the playlist folder and the 1, 2 or 4
					// type, and reports back through the ringtone receiver.
					ringtoneIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(ringtoneIntent);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws IllegalArgumentException for any value other than 1, 2 or 4.
	 */
	private String getSoundTypeName(int soundType)
	{
		int nameId;
		switch (soundType)
		{
		case 1:
			nameId = R.string.ringtone;
			break;
		case 2:
			nameId = R.string.notification_sound;
			break;
		case 4:
			nameId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(nameId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// The result code is not relied on; whether the setting was granted is read back from
			// canWriteSettings.
			if (canWriteSettings())
			{
				// Both pending fields must still be set; a cleared pair means the request was
				// abandoned, for example by cancelling a dialog.
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					requestSetAsSound(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		// The base class still receives every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The positive and negative buttons share one listener, which tells them apart by its which
	 * argument; back presses and outside taps go to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

    /**
     * A request to show "playing" is downgraded when the service holds some other playlist, so
     * this screen keeps its play button. The buttons live in the inflated controls layout and are
     * looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing)
            playing = isPlaylistPlaying();

        if (playButton == null)
            findPlayButton();
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            findPauseButton();
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

	/**
	 * onCreate uses the result without a null check, so audio_main must contain R.id.recycler.
	 */
	private void findRecyclerList()
	{
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
	}

	/**
	 * Looked up lazily, for example in the Stopped handler, and cleared in onStop; while null,
	 * position updates only change the time text.
	 */
	private SeekBar seekBar;

	private void findSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
	}

	/**
	 * Found on the first setCurrentTime call. The blink timer skips its tick while it is null.
	 */
	private TextView currentTimeView;

	private void findCurrentTimeView()
	{
		currentTimeView = (TextView)findViewById(R.id.time_current);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			findCurrentTimeView();
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private TextView titleView;

	private void findTitleView()
	{
		titleView = (TextView)findViewById(R.id.track_title);
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved in
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
			findTitleView();
		if (titleView != null)
			titleView.setText(title);
	}

	private ImageButton playButton;

	private void findPlayButton()
	{
		playButton = (ImageButton)findViewById(R.id.play);
	}

	private ImageButton pauseButton;

	private void findPauseButton()
	{
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}

	private ImageButton stopButton;

	private void findStopButton()
	{
		stopButton = (ImageButton)findViewById(R.id.stop);
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so quick toggles replace the text instead of queueing messages.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Refreshed from PodcastPreferences.getPlayerType on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Last background color given by onToolbarSwatchReady to the music controls layout.
	 */
	private int toolbarColor;

	/**
	 * Created in onCreate. savePlaybackState reads the first fully visible row from it and
	 * refreshPlaylistView scrolls back to that row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Assigned in onCreate and never cleared, which is what lets the receivers, playTrack and
	 * onClick call getAdapter on it directly.
	 */
	protected RecyclerView recyclerView;

	/**
	 * A baseColor of -1 means derive it from the toolbar_theme attribute. Without that attribute,
	 * the previous toolbarBaseColor is kept, initially 0xDFFFFFFF. The accent is derived from the
	 * base, so the base must be settled first.
	 */
	private void applyThemeColor(int baseColor)
	{
		if (baseColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarBaseColor = baseColor;
			}
		}
		else
			toolbarBaseColor = baseColor;

		// The accent starts equal to the base, so it has a value even when no toolbar theme is
		// found below.
		toolbarAccentColor = toolbarBaseColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarBaseColor);

		// Each control is looked up every time because the method runs from onCreate and again
		// from onToolbarSwatchReady. SRC_IN keeps each icon's shape and replaces its colors with
		// the base color; missing views are skipped.
		ImageView playDrawable = (ImageView)findViewById(R.id.play);
		if (playDrawable != null)
			playDrawable.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseDrawable = (ImageView)findViewById(R.id.pause);
		if (pauseDrawable != null)
			pauseDrawable.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(toolbarBaseColor);
		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null)
			currentText.setTextColor(toolbarBaseColor);
		ImageView stopDrawable = (ImageView)findViewById(R.id.stop);
		if (stopDrawable != null)
			stopDrawable.setColorFilter(toolbarBaseColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int contrastColor)
	{
		// A color of -1 leaves the controls background alone; the contrast color is applied either
		// way.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(contrastColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView()
	{
		// The layout must provide the recycler, the music_controls ViewStub and contentAdLayout,
		// which onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Vertical offset of the info dialog's scroll view. It is saved only while the dialog shows,
	 * restored in onCreate, and reset to 0 whenever new info is opened.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills views inside it and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;

	/**
	 * Dialog 2 shows track info; dialog 3 is the progress dialog shown while that info is fetched.
	 * Closing dialog 2 either way clears showingTrackInfo, so it is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
				});
			dialog = builder.create();
			break;
		case 3:
			{
				// A ProgressDialog can be cancelled with back by default, which routes to the
				// cancel listener below and stops the fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog, so the next
						// showDialog(3) builds a fresh one.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
		default:
			// Any other dialog id is built by the base class.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 3 the fetch is started here, so every showDialog(3) starts a new task for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case 2:
			// Nothing is filled in when no info is being shown or the view was never inflated.
			if (!showingTrackInfo || trackInfoView == null)
				return;
			// The title falls back to track_has_no_title when null or empty, so unlike the other
			// sections it is never hidden.
			TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				String title = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
					getString(R.string.track_has_no_title) : trackInfoTitle;
				textView.setText(title);
			}
			textView = null;
			// Each optional section hides its heading, divider line and text together when its
			// value is null or empty.
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = null;
			lineView = null;
			textView = null;
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = null;
			lineView = null;
			textView = null;
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = null;
			lineView = null;
			textView = null;
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			headingView = null;
			lineView = null;
			textView = null;
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (headingView != null)
					headingView.setVisibility(View.VISIBLE);
				if (lineView != null)
					lineView.setVisibility(View.VISIBLE);
				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Scrolling is posted so it runs after layout. trackInfoScrollY comes from
						// onSaveInstanceState, or is 0 for a new item.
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
				if (headingView != null)
					headingView.setVisibility(View.GONE);
				if (lineView != null)
					lineView.setVisibility(View.GONE);
				if (textView != null)
					textView.setVisibility(View.GONE);
			}
			break;
		case 3:
			{
				// item is copied into a final local so the listeners keep referring to this
				// request even after pendingItem is cleared or replaced.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// A live stream's status page is fetched only when its URI is not the last one
					// that failed; otherwise the dialog opens at once with basic info.
					if (item.type.isLiveStream())
					{
						if (newBadHtml(item.uri))
						{
							pendingItem = item;
							StreamInfoTask.FetchListener listener = new StreamInfoTask.FetchListener()
							{
								@Override
								public void onStreamInfo(StreamInfo streamInfo)
								{
									// Remember a stream whose status page could not be read
									if (streamInfo == null || streamInfo == StreamInfo.empty())
										lastBadHtml = item.uri;
									openTrackInfo(item, streamInfo);
								}

								@Override
								public void onError(String url, int code)
								{
									// Codes -3 and -1 keep the url, so that stream is not asked again
									if (code == -3 || code == -1)
										lastBadHtml = url;
									openTrackInfo(item, StreamInfo.empty());
								}
							};
							// The task is stored in metadataTask before execute, so cancelling
							// dialog 3 or onDestroy can reach it while it runs.
							StreamInfoTask task = new StreamInfoTask(listener);
							metadataTask = task;
							task.execute(new String[] { item.uri });
						}
						else
							openTrackInfo(item, StreamInfo.empty());
					}
					else
					{
						pendingItem = item;
						// For items that are not live streams, the TrackInfo result is not read;
						// the dialog opens with the item's own title and description.
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo result)
							{
								openTrackInfo(item, StreamInfo.empty());
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask aTask = new AssetInfoTask(listener);
							metadataTask = aTask;
							try
							{
								// Assets sit under the playlist folder when one is set: folder
								// "music" and URI "a.mp3" open "music/a.mp3".
								String path = item.uri;
								String folder = (playlist != null ? playlist.folder : null);
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								// openFd throws IOException when the asset is missing or stored
								// compressed, and the catch then opens the dialog with basic info
								// instead.
								aTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											openTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						}
						else
						{
							// Any item that is neither a live stream nor an asset is fetched by
							// its URI.
							RemoteInfoTask rTask = new RemoteInfoTask(listener);
							metadataTask = rTask;
							rTask.execute(new String[] { item.uri });
						}
					}
				}
				else if (mainHandler != null)
				{
					// With no item to fetch, the progress dialog is removed in a posted runnable,
					// which runs after onPrepareDialog has returned.
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/** Drops the finished lookup and its pending item (used by the track-info helpers). */
	void resetTrackInfoState()
	{
		metadataTask = null;
		pendingItem = null;
	}

	/** The info dialog opens scrolled to the top. */
	void updateTrackInfoView()
	{
		trackInfoScrollY = 0;
	}

	/** Dialog 2 opens in place of the progress dialog 3. */
	void refreshTrackInfoMenu()
	{
		removeDialog(3);
	}

	/**
	 * Reached from task listeners, so the task fields are cleared at once and all dialog work is
	 * posted to mainHandler. StreamInfo.empty() is compared by identity as the "no stream data"
	 * marker. Example with stream data: item title "Station" and song "Tune" give "Station", a
	 * blank line, then "Tune".
	 */
	void openTrackInfo(final AudioItem item, final StreamInfo info)
	{
		metadataTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					if (info == null || info == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						// line.separator is the platform line break; two of them put the blank
						// line between the item title and the song title.
						String sep = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + sep + sep + info.getSongTitle();
						else
							trackInfoTitle = item.title;
					}
					if (info == null || info == StreamInfo.empty())
					{
						trackInfoShoutcast = "";
					}
					else
					{
						String sep = System.getProperty("line.separator");

						trackInfoShoutcast = "";
						// A status of 0 is shown as offline; any other value as online.
						boolean offline = (info.status == 0);
						trackInfoShoutcast += getString(offline ? R.string.metadata_status_offline : R.string.metadata_status_online);
						trackInfoShoutcast += sep;

						// Example: currentListeners 12 and uniqueListeners 9 fill both
						// placeholders of metadata_current_listeners; every line of the stream
						// block ends with a separator except the bitrate line.
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += sep;

						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += sep;

						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += sep;

						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// those three sections for every item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description always comes from the playlist item, never from the fetched
					// data.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog(2) leads to onPrepareDialog, which reads the fields just
					// assigned, so they must all be set before this call.
					showDialog(2);

					newBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for the shuffle items, so the base class also sees them after the mode
	 * is set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean handled = true;

		switch (itemId)
		{
		case R.id.goto_current_track:
			// This item always shows the no_current_track toast and does nothing else.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// Saving first stores the list position that refreshPlaylistView scrolls back to once
			// the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			// Repeat items need a playlist; without one they fall through to the base class.
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.share:
			{
				String itemText = "";
				// The service's now-playing text is preferred only while the service is active.
				// Otherwise the playlist's current item is described, and the app name is the last
				// fallback.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						itemText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (itemText.length() > 0)
							itemText += " ";
						itemText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					itemText = describeNowPlaying(playlist.getCurrentItem());
				}

				// Example: with no service track and no current index, the shared text becomes
				// listening_to filled with the app name.
				if (itemText.length() == 0)
					itemText = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));

				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, itemText);

				startActivity(send);
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				// Stop is sent as a start command using the service's own stop action and class,
				// so it reaches the running service.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			handled = false;
			break;
		}
		// handled true returns true directly; otherwise the base class decides.
		return (handled ? handled : super.onOptionsItemSelected(item));
	}

	/**
	 * The menu item id carries the track index and the group id the action: groups 1 to 3 are
	 * sound types, 4 is share and 6 is track info.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();

		// An id of -1 skips every track action and goes straight to the base class.
		if (trackIndex != -1)
		{
			int group = item.getGroupId();
			switch (group)
			{
			case 1:
				// The allowed flags are checked here as well, not only when the menu is built.
				if (ringtoneAllowed)
				{
					// canWriteSettings decides whether the WRITE_SETTINGS detour is needed before
					// the storage permission step.
					if (canWriteSettings())
						requestSetAsSound(1, trackIndex);
					else
						requestWriteSettingsAndSetSound(1, trackIndex);
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestSetAsSound(2, trackIndex);
					else
						requestWriteSettingsAndSetSound(2, trackIndex);
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestSetAsSound(3, trackIndex);
					else
						requestWriteSettingsAndSetSound(3, trackIndex);
				}
				break;
			case 4:
				if (shareAllowed)
				{
					Intent send = null;
					if (playlist != null)
					{
						// The index comes from the menu item id; a null item shows the
						// could-not-get-item toast instead of sharing.
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String text = describeNowPlaying(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
							send = new Intent(Intent.ACTION_SEND);
							send.setType("text/plain");
							send.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (send != null)
						startActivity(send);
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (audioItem.type.isLiveStream())
						{
						}
						else
						{
						}
						// The fetch itself starts in onPrepareDialog for dialog 3, which reads
						// pendingItem.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads the track and plays it: the play request is wrapped in a
			// PendingIntent and handed to the cache service with its autoplay flag set.
			case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). With flags 0, Android hands back an existing
							// PendingIntent for the same component and request code and keeps its
							// old extras, so a reused code would replay an earlier track index.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String itemText = audioItem.title;

							Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
								playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
								Radio7362_PlaylistManager.getPrefix());
							if (itemText != null && !itemText.isEmpty())
								playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", itemText);
							// The play request also carries an intent that loads this activity's
							// playlist file, under its own request code.
							Intent loadIntent = Radio7362_PlaylistManager.createLoadIntent(this, "Radio7362_playlist.json");
							playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								// A connected cache service is called directly. Otherwise the same
								// download is sent as a start command with AUTOPLAY set.
								if (cacheService != null)
								{
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
							}
							else
							{
								// Returning here also skips the analytics calls below.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Group 12 only downloads; on the intent path AUTOPLAY is false and no
							// play intent is attached.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13:
				{
					// Cancelling needs a connected cache service; there is no start-command path
					// for it.
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the row like a tap does.
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null)
				{
					Playlist current = audioService.getPlaylist();
					boolean currentPlaylist = playlist.isSamePlaylist(current);
					// Pause, stop and the progress reset only act on the service when this row is
					// the current track of the playlist it holds.
					boolean paused = currentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (paused)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					Playlist current = audioService.getPlaylist();
					boolean currentPlaylist = playlist.isSamePlaylist(current);
					boolean stopped = currentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (stopped)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					Playlist current = audioService.getPlaylist();
					boolean currentPlaylist = playlist.isSamePlaylist(current);
					boolean ripped = false;
					// For the current track, playback stops and cached progress is reset to 0. For
					// any other row, only the progress is reset, which needs the cache service.
					boolean ripStop = currentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (ripStop)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						// The service is reset for the current row; a row that is not current
						// keeps playback untouched and only loses its cached progress.
						audioService.reset();
						if (cacheService != null)
							cacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
						ripped = true;
					}
					else if (cacheService != null)
					{
						cacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
						ripped = true;
					}
					if (ripped)
					{
						// The whole list is redrawn so the reset progress shows on the affected
						// row.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Without a connected cache service the deletion is sent as a DELETE start
						// command with the item's URI.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups with a track id are passed to the base class as well.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Entries are added only for a valid index. Group ids must match those in
		// onContextItemSelected, and each entry carries the position as its id. The ringtone entry
		// also needs telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item; the sound and share entries
				// are added either way.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The playlist index is set before the item is read, and the item comes from the adapter.
	 * Nothing plays without a row item and a service connection.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioItem audioItem = null;
		// The cast needs recyclerView to hold a PlaylistAdapter, which refreshPlaylistView
		// installs; before that the adapter is null and nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			audioItem = (AudioItem)adapter.getItem(trackIndex);
		if (audioItem != null && audioService != null)
		{
			// The service gets this playlist before PLAY, so TRACK_INDEX refers to positions in
			// it.
			audioService.setPlaylist(playlist);

			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing titleView makes updatePlaybackUi write the title again, since it only sets
			// the now-playing text while titleView is null.
			titleView = null;
			// When not yet bound, binding lets onServiceConnected call updatePlaybackUi; when
			// bound, the UI is updated now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * refreshItem is kept so later progress calls can reach it. A progress request made before the
	 * menu existed is replayed through progressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, share is always shown as an action with its icon; otherwise the item is
		// removed from the menu.
		if (shareMenuEnabled)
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
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	/**
	 * Example: "Radio" gives "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return (("Radio").toLowerCase() + "_event");
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio7362_activity_title);
	}

	/**
	 * Order of preference: this playlist's shuffle mode, then the service's, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode result = null;
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/**
	 * The manager reads the playlist given to setCurrentPlaylist, so it is set before the service
	 * starts. Save, load and expand requests all use the same file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.action.SAVE", null,
			this, Radio7362_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7362_playlist.json");
		Radio7362_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * commit writes the values before the caller continues. A list index of -1, meaning no row is
	 * fully visible, is stored as 0.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// playerState.name() is stored, so a playlist's playerState must be
						// non-null when this runs.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The manager starts from a playlist built here with path, source, modes and owner set. It
	 * fills it from the four track resource arrays and saves afterwards. The outcome arrives as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both hide progress.
	 */
	private void expandPlaylist()
    {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio7362_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio7362/radio_playlist_146358_130378_7362";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is the activity's class name, the same id onCreate gives the playlist built from
		// resources.
		expander.id = getClass().getName();
		Radio7362_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID", R.array.Radio7362_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio7362_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio7362_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio7362_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7362_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Progress is shown after the request is sent; if the menu is not built yet, the spinner
		// is deferred through progressWhenReady.
		showRefreshProgress();
    }

	/**
	 * milleseconds is the maximum age allowed for the saved playlist. onCreate and onRestart pass
	 * 86400000, which is 24 × 60 × 60 × 1000, one day.
	 */
	private void loadPlaylistWithin(long milleseconds)
	{
		Intent loadIntent = new Intent("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.action.LOAD", null,
			this, Radio7362_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7362_playlist.json");
		// onCreate passes 0 when track info was showing or being fetched, and one day otherwise.
		loadIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", milleseconds);
		startService(loadIntent);
	}

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * list position. A launch track from AutoPlayTrack plays only when the service is stopped, or
     * paused on another playlist; once a service is connected, the request is used up either way.
     * Without a service, autoplay waits for onServiceConnected.
     */
    private void refreshPlaylistView()
	{
		// Before onCreate has found the list there is nothing to update.
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// The activity acts as context, item click listener and context menu listener for the
			// adapter.
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio7362);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex was written by savePlaybackState and is 0 when never saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

        if (playlist != null && audioService != null)
        {
			boolean canAutoPlay = false;
			// Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 plays
			// and autoPlayTrack becomes -1; if the service is playing something else, nothing
			// plays, but the request is still dropped.
			if (autoPlayTrack >= 0)
			{
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
				|| (audioService.isPaused() && !currentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				canAutoPlay = true;
			}
			else if (autoPlayPending)
			{
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
				|| (audioService.isPaused() && !currentPlaylist))
				{
					playTrack(0);
				}
				canAutoPlay = true;
			}
			if (canAutoPlay)
				autoPlayPending = false;
        }
    }

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
			// Play always hands this playlist to the service first, so PLAY targets this list even
			// if the service held another one.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);

					audioService.playerType = 3;

					// Play resumes at the playlist's current index, or at 0 without a playlist.
					int trackNumber = (playlist != null ? playlist.getCurrentIndex() : 0);

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackNumber);
					playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				// Pause and stop act on whatever the service is playing, even when that is another
				// playlist.
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				{
					// While the service holds this playlist it changes tracks itself; otherwise
					// only the local index moves and the list is redrawn.
					if (isPlaylistPlaying())
					{
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				{
					if (isPlaylistPlaying())
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				{
					// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
					// getPlaylistMode reports, and shows a toast for the new mode.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
					// toast for each step.
					switch (repeatMode)
					{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Before the options menu exists there is no refreshItem, so the request is remembered in
	 * progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		boolean needWait = true;

		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			needWait = false;
		}

		progressWhenReady = needWait;
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);

		// Clearing progressWhenReady stops a deferred spinner from appearing when the menu is
		// built later.
		progressWhenReady = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main
	 * looper; openTrackInfo and onPrepareDialog post dialog work through it.
	 */
	private final Handler mainHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// broadcastManager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio7362_activity_title);

		// The buttons live in radio_controls, so the stub is inflated before they are looked up.
		// -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(-1);
			View radioControls = controls.inflate();
			if (radioControls == null)
				controls.setVisibility(View.GONE);
		}
		if (playButton == null)
			findPlayButton();
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			findPauseButton();
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			findStopButton();
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		findRecyclerList();

        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppResources.getThemeId(this);

		boolean wasShowingInfo = false;
		if (savedInstanceState != null)
		{
			wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress counts as showing info, which makes the playlist load below use
			// a maximum age of 0.
			wasShowingInfo = (pendingItem != null || wasShowingInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring statusText through setTrackTitle also puts it into the title view straight
			// away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh start, so recreating the activity does not
			// replay the launch track.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, as across a configuration change, no new
		// request is sent. A restored state keeps its flags, and progress is shown again while
		// expanding.
		if (!Radio7362_PlaylistManager.isLoadingOrExpanding(this))
		{
			// isExpandable checks the track types and files arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio7362_track_types, R.array.Radio7362_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload at most once a day unless track info was being shown
				loadPlaylistWithin((showingTrackInfo || wasShowingInfo) ? 0 : 86400000L);
			}
			else
			{
				// A playlist that cannot be expanded is built straight from the resources and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio7362/radio_playlist_146358_130378_7362";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio7362_track_files,
					R.array.Radio7362_track_titles, R.array.Radio7362_track_descriptions, R.array.Radio7362_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = this.getClass().getName();
				// playlist is set here, before any service connects, so onServiceConnected can
				// hand it to the service.
				playlist = loaded.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio7362_track_types, R.array.Radio7362_track_files);

			if (Radio7362_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// The hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The current rotation of the default display is stored in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
		// contrast color.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// An unfinished metadata fetch is cancelled and its pending item dropped.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		// audioService is dropped so nothing reaches the service through this activity after
		// destruction.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list position is saved on every pause so refreshPlaylistView can restore it later.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * On return, a playlist the manager left EXPANDED is expanded again, and a SAVED one is
	 * reloaded with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Radio7362_PlaylistManager.getStatus(this);
			// Any other status, such as loading or an error, starts nothing here.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistWithin(86400000L);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Applied to the service, to the local playlist and to the player preferences under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		// The mode is stored by its enum name and written with commit, which completes before the
		// method returns.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Set on both this playlist and the service's, which may be different objects, and stored
	 * under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// The shuffle mode is written to both objects because the service may still hold a
		// different playlist instance than this activity.
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist currentPlaylist = null;
		if (audioService != null)
			currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null)
			currentPlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Visibility to apply on the next tick; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current time between visible and invisible; callers that stop it set the
	 * view to VISIBLE again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
		@Override
		public void run()
		{
            if (currentTimeView != null)
            {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
		}
    });
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is null while unregistered; onStart registers only null ones and onStop nulls
     * them after unregistering.
     */
    private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    /**
     * Separate from getPreferences(), which holds this activity's list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * True whenever the service holds this playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The title is written only when titleView is null: on first use, or after onStop or playTrack
	 * cleared it. The progress updater is scheduled only while playing, and then reposts itself
	 * every 1000 ms until playback stops.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.hasCurrentTrack())
			{
				// Set up the title
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				// Set up the progress information
				int pos = audioService.getPosition();
				// Example: a position of -1 shows 0:00; any other value is formatted by
				// TimeFormatter.
				String text = pos != -1 ? TimeFormatter.format(pos) : "0:00";
				setCurrentTime(text);

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is a ServiceBinder holding a reference to the service; get() can yield
			// null, which the checks below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			// serviceBinding stays true here and is cleared in onStop together with serviceBound.
			serviceBound = true;
			updatePlaybackUi();
			// Blinking starts at once when connecting to a paused service on this playlist.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Hand our playlist to the service, or adopt the service's copy of it
			PlaylistAdapter adapter;
            if (playlist == null || audioService == null)
				return;

			// An empty service gets this playlist. A service holding the same playlist is adopted
			// instead, so both share one object and one current index. A different playlist is
			// left alone.
			Playlist listedPlaylist = audioService.getPlaylist();
			if (listedPlaylist == null || listedPlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
			else if (playlist.isSamePlaylist(listedPlaylist))
			{
				playlist = listedPlaylist;
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// The adapter is switched to the adopted object so the list shows the service's
				// current index.
				adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Autoplay runs here as well, because refreshPlaylistView only starts it once a
			// service is connected.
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

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected before this activity's own cache file is merged
			// into it, so the merge lands in audio_cache.dat.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Radio7362_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheUpdater is dropped together with the connection.
			cacheUpdater = null;
		}
	};

	private PlaylistLoadTask cacheUpdater;

	/**
	 * serviceBound is true between onServiceConnected and onStop or disconnection; serviceBinding
	 * marks a bind that has been requested and not yet undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; its uses check it for
	 * null first.
	 */
	private AudioService audioService;
    private boolean cacheBound;
    /**
     * When null, download and delete actions fall back to start-service intents for
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * May be replaced by the service's equal playlist in onServiceConnected, after which both
     * share one object.
     */
    private Playlist playlist;

    /**
     * Reposts itself every 1000 ms on whichever view it updates, while playing. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// duration holds the current position from getPosition, not the track length.
					int duration = audioService.getPosition();
					if (duration != -1)
					{
						seekBar.setProgress(duration);
						setCurrentTime(TimeFormatter.format(duration));
					}
					else
					{
						// -1 goes to the seek bar as it is; ProgressBar clamps progress to its
						// range, so it shows as 0.
						seekBar.setProgress(duration);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(this, 1000);
				}
				else
				{
					int duration = audioService.getPosition();
					if (duration != -1)
						setCurrentTime(TimeFormatter.format(duration));
					else
						setCurrentTime("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Last title given to setTrackTitle. It is compared with the no_track string to decide whether
	 * stopping blanks the title, and saved as StatusText.
	 */
	private String statusText;

	/**
	 * These gate the ringtone, notification, alarm and share entries of the track context menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share action is shown or removed.
	 */
	private boolean shareMenuEnabled = true;

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys must match those read in onCreate, including the spelling of "LastBad7Html". The scroll
	 * offset is taken only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is parcelled only while a fetch is running, which makes onCreate reload the
		// playlist with a maximum age of 0.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The live scroll offset replaces trackInfoScrollY so onPrepareDialog can restore
				// it after recreation.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);
		// serviceBinding prevents a second bind while the first is still pending.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The bind uses the START action with player type 3; BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent playerIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Receivers are created only when null, which onStop restores, so each is registered once
		// per start.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to each filter; a broadcast matches only when it carries
			// no category or only this one.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7362.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Refreshing here covers a service that is already bound and changed state while the
		// activity was stopped.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio7362_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (syncTask != null)
		{
			// Cancelling the sync makes its onPostExecute skip the list refresh.
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so the next use looks the views up again and rewrites the title.
		titleView = null;
		seekBar = null;

		// Hiding progress also drops any deferred spinner request, so a restart does not show a
		// stale spinner.
		hideRefreshProgress();
    }
}
