/*
 * Drives a radio playlist screen: it gets a playlist, shows it in a RecyclerView, and controls
 * playback through a bound AudioService. Downloads go through AudioCacheService, by binding or by
 * plain service intents. onCreate either builds the playlist straight from resource arrays or
 * starts Radio31883_PlaylistManager to load or expand one. The manager's answer arrives as a local
 * broadcast, and PlaylistManagerReceiver adopts the new list, syncs it with the service and
 * redraws. onStart binds the audio service and registers three local receivers, and onStop undoes
 * both and may save the playlist. The context menu routes each group ID to an action; the ringtone
 * actions pass through write-settings and storage permission steps, with pendingPermissionType and
 * pendingTrackIndex carrying the request between those steps.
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
 * This one object is the click listener for the control buttons and both adapter callbacks, so
 * updateTrackList passes `this` three times when it builds the PlaylistAdapter.
 */
public class Radio31883 extends MivorioActivity	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean logEnabled = true;
	/**
	 * Static, so all instances share it; isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ActivityHelper navigationChecker = new MivorioActivity.ActivityHelper();

	// Song play control
	private AudioService audioService;
	/**
	 * Non-null exactly while registered: onStart creates and registers it only when it is null,
	 * and onStop unregisters it and nulls it, so repeated onStart calls never register it twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set by cacheConnection's callbacks.
	 */
	private boolean cacheBound;
	/**
	 * May be null at any time; the download, delete and cancel paths in onContextItemSelected fall
	 * back to starting AudioCacheService by intent, or do nothing, when it is missing.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Same lifecycle as audioServiceReceiver: registered in onStart when null, unregistered and
	 * cleared in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
	 */
	private Radio31883.CacheSyncTask cacheTask;

	// Dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog; onSaveInstanceState reads it from the live
	 * ScrollView, onCreate restores it, onPrepareDialog re-applies it, and it is reset to 0
	 * whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These strings feed the rows of dialog 2 in onPrepareDialog; a null or empty value hides that
	 * row's heading, divider and text, and all of them survive recreation through the saved-state
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched for dialog 3; while non-null it is saved as
	 * "GettingTrackInfo", and a restored value makes onCreate treat the dialog as showing.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against item URIs in isNewBadHtml and kept across recreation under "LastBad7Html";
	 * volatile so a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * decides how onCreate gets the list, whether onStop saves it and whether onRestart reloads
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next bind or track-list update starts track 0 and then clears the flag.
	 */
	private boolean playFirstPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainedInstance;

	// RecyclerView
	protected RecyclerView recyclerView;
	/**
	 * Used to save and restore the scroll position under the preference key "listIndex".
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh menu item, or null while the menu is not built or needRefresh is false.
	 */
	private MenuItem refreshItem;
	/**
	 * Means a spinner is owed on the refresh item, which does not exist yet; onCreateOptionsMenu
	 * shows it once the item is created.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it when the playlist is
	 * expandable.
	 */
	private boolean needRefresh;
	/**
	 * True from showTrackInfo until dialog 2 is dismissed or cancelled; it also makes onCreate
	 * load the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	// Playlist
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask pendingLoader;

	/**
	 * These views are looked up lazily with findViewById on first use; onStop nulls trackTitleView
	 * and seekBar so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet known; onCreate fills it from AppResources.getThemeId, and the share
	 * fallback text uses it to get the app name.
	 */
	int themeColor = -1;
	/**
	 * -1 means no request pending. The type is 1 (ringtone), 2 (notification) or 3 (alarm), and
	 * together with the track index it is carried across the confirm dialog, the permission
	 * request and the settings screen result.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, with its text replaced before each show.
	 */
	private Toast toast = null;
	/**
	 * Start values until applyThemeColor replaces them with theme-derived colors.
	 */
	private int textColor = -536870913;
	private int iconTint = -536870913;
	private int toolbarColor;
	/**
	 * The last text passed to setTrackTitle. It is stored even when no view is found, saved across
	 * recreation, and compared with the no_track string by AudioServiceReceiver.
	 */
	private String statusText;

	/**
	 * serviceStarting stops onStart and playTrack from binding a second time while a bind is still
	 * in flight; onStop clears both flags after it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	// Context menu options
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareIndicatorShown = true;

	/**
	 * Phase of the blinking time view, flipped on each blinker tick.
	 */
	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run there; showTrackInfo
	 * uses it so it can be called from any thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
	 * onServiceConnected and updateTrackList first finds both a playlist and a service plays it
	 * once and resets it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The binder is a ServiceBinder holding a reference to the service. Once connected, this
	 * handler reconciles the activity's playlist with the service's and performs any pending
	 * auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
			// The reference's get() may yield null, so every use below checks audioService first.
			audioService = (AudioService) ((ServiceBinder) paramAnonymousIBinder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// If the service is paused on this playlist, the time view starts blinking right away
			// to show the paused state.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty or missing service list is replaced by ours. A different non-empty list
				// is left alone, so binding never interrupts another playlist.
				if (serviceList != null && serviceList.size() != 0) {
					// When both describe the same playlist, the activity adopts the service's
					// instance, so the current index and state are shared rather than copied.
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the intent takes precedence over playing track 0; both
				// pending flags are cleared so neither fires again on a later bind.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
					return;
				}
				if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
			serviceBound = false;
		}
	};
	/**
	 * On connect it selects "audio_cache.dat" first and then merges "Radio31883_cache.dat" into
	 * it; this order puts the merge into the selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) paramAnonymousIBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio31883_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName paramAnonymousComponentName) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
	/**
	 * Each tick toggles the time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
	 * view's layout space, so the controls do not shift while it blinks.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(0);
				} else {
					currentTimeView.setVisibility(4);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});
	/**
	 * Shows the service position once a second. It reposts itself only while the service is
	 * playing, so the loop ends by itself on pause or stop, and a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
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
						// Posting through the seek bar uses the main thread's queue, the same one
						// the view is drawn on.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the time label updates; this path posts through
				// currentTimeView.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds a share text. For example, title "Song", artist "A", no album and year "1999" gives
	 * "Song (A, 1999)"; a remote item then gets " " and its uri appended. With no title the uri
	 * alone is used, and the result is wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem paramAudioItem) {
		String str2 = "";
		if (paramAudioItem != null) {
			String str3 = paramAudioItem.title;
			if (str3 != null && str3.length() > 0) {
				String str4 = paramAudioItem.artist;
				String str5 = paramAudioItem.album;
				String str6 = paramAudioItem.year;
				boolean hasArtist = str4 != null && str4.length() > 0;
				boolean hasAlbum = str5 != null && str5.length() > 0;
				boolean hasYear = str6 != null && str6.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String str1 = str3 + " (";
					if (hasArtist) {
						str1 = str1 + str4;
						if (hasAlbum) {
							str1 = str1 + ", " + str5;
						}
						if (hasYear) {
							str1 = str1 + ", " + str6;
						}
					} else if (hasAlbum) {
						str1 = str1 + str5;
						if (hasYear) {
							str1 = str1 + ", " + str6;
						}
					} else if (hasYear) {
						str1 = str1 + str6;
					}
					str3 = str1 + ")";
				}
				// str3 is non-empty here because the title was checked above, so a space always
				// separates it from the uri.
				if (paramAudioItem.isRemote()) {
					str2 = (str3.length() > 0 ? str3 + " " : str3) + paramAudioItem.uri;
				} else {
					str2 = str3;
				}
			} else {
				String str1 = paramAudioItem.uri;
				if (str1 != null && str1.length() > 0) {
					str2 = paramAudioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, str2);
	}

	/**
	 * Entry point for the ringtone, notification and alarm actions once write-settings is allowed.
	 * It stores the request first so later callbacks can resume it, then either asks for
	 * WRITE_EXTERNAL_STORAGE (0 means granted) or sets the sound directly.
	 */
	private void setSoundWithPermission(int paramInt1, int paramInt2) {
		pendingPermissionType = paramInt1;
		pendingTrackIndex = paramInt2;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
								// The same listener serves both buttons: -1 is the positive button
								// and starts the request, while -2 and anything else drop the
								// pending request.
								switch (paramAnonymousInt) {
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									case -2:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
									case -1:
										// The request code is the pending type, so
										// onRequestPermissionsResult can map it back to a ringtone
										// type.
										ActivityCompat.requestPermissions(Radio31883.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionType);
										break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						}

				);
			} else {
				// No rationale needed: ask at once, again using the type as the request code.
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						paramInt1);
			}
		} else {
			// Maps the menu type to the ringtone type used by setRingtone and getSoundTypeName:
			// 1→1, 2→2, 3→4.
			switch (paramInt1) {
				default:
					break;
				case 1:
					setRingtone(paramInt2, 1);
					break;
				case 2:
					setRingtone(paramInt2, 2);
					break;
				case 3:
					setRingtone(paramInt2, 4);
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * paramLong milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * PlaylistManagerReceiver expands a fresh list for the latter.
	 */
	private void loadPlaylist(long paramLong) {
		Intent localIntent = new Intent("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.action.LOAD", null, this,
				Radio31883_PlaylistManager.class);
		localIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio31883_playlist.json");
		localIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
		startService(localIntent);
	}

	/**
	 * Clears the fetch state first so onSaveInstanceState stops recording a fetch in progress. The
	 * dialog work is posted to the main-thread handler: it removes the progress dialog 3, fills
	 * the fields, resets the scroll and shows dialog 2, whose views onPrepareDialog fills.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Used by the track info helpers (Radio31883$16, $17) around filling the dialog fields.
	void resetTrackInfo() {
		// With both cleared, the saved state no longer marks a fetch in progress and a cancel of
		// dialog 3 has nothing to cancel.
		trackInfoTask = null;
		pendingItem = null;
	}

	void refreshTrackInfoLabels() {
		// The labels are filled from the fields by onPrepareDialog(2) when the dialog is shown.
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Writes the mode to the activity's playlist and to the service's (possibly the same object),
	 * then persists its name as "PLAYLIST_MODE" with a synchronous commit. The toast appears only
	 * for a non-empty message; menu choices pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service gets the mode through its setter and the key
	 * is "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the dialog fields. With real stream info the title becomes the item title, a blank
	 * line and the current song, and the status block lists online state, listener counts and
	 * bitrate. Artist, album and year are always blanked, so those rows are hidden in dialog 2.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String status;
		// A reference comparison with StreamInfo.empty(); that value gets the plain-title branch
		// just like null.
		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");
			// If the stream reports no song title, only the item title is shown.
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + newline + newline + info.getSongTitle() : item.title;
			status = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the scroll position saved under "listIndex" and runs any pending auto-play.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31883));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist; playback of this playlist or any playing
				// session is not interrupted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing pending it returns early, leaving playFirstPending untouched.
				if (!playFirstPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from getPreferences(0),
	 * which holds this activity's scroll position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", 0);
	}

	/**
	 * Priority: the activity's playlist, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode localShuffleMode = null;
		if (localShuffleMode == null) {
			if (playlist != null) {
				localShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				localShuffleMode = audioService.getShuffleMode();
			} else {

				localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return localShuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// With no playlist the mode reads as OFF.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), plus the playlist's
	 * state and current index. It runs from onPause and before a refresh, and does nothing until
	 * the layout manager exists.
	 */
	private void savePlaybackState() {
		int i = 0;
		if (layoutManager != null) {
			SharedPreferences preferences = null;
			SharedPreferences.Editor editor;
			i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			i = i == -1 ? 0 : i;
			preferences = getPreferences(0);
			if (preferences != null) {
				editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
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
	 * True only when the service is bound and its playlist is the same playlist as the one shown;
	 * most playback controls and broadcasts are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (this.audioService != null) {
			if (this.playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * From API 23 writing system settings needs a special user grant; earlier versions grant it
	 * with the manifest, so the check returns true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * PHONE_TYPE_NONE means the device has no voice radio. A missing TelephonyManager counts as
	 * having telephony, and the result hides and blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item exists the spinner goes up now and the owed flag is cleared; otherwise the
	 * flag is set so onCreateOptionsMenu shows the spinner later.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Also clears the owed flag so a later menu rebuild does not bring the spinner back.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshInProgress = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the view back to VISIBLE because the blinker may stop during its invisible phase.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(0);
		}
	}

	/**
	 * The seek bar may still be null after onStop, so it is looked up again before being reset.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Acts only when the service plays this playlist. The title is set only when no title view is
	 * cached; playTrack nulls that view to force a refresh. While playing, the progress loop
	 * starts after one second.
	 */
	private void updatePlaybackUi() {
		if ((audioService != null) && (isPlayingCurrentPlaylist())) {
			if (!audioService.hasCurrentTrack()) {

				setCurrentTime("0:00");
			} else {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				// -1 from getPosition means there is no position yet, shown as "0:00".
				int i = audioService.getPosition();
				if (i != -1) {
					setCurrentTime(TimeFormatter.format(i));
				} else {
					setCurrentTime("0:00");
				}
				if ((audioService.isPlaying()) && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Shows pause only while playing this playlist, otherwise play; 8 is GONE, so the hidden
	 * button takes no space.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean visible = (playing) && (isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(8);
			} else {
				playButton.setVisibility(0);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(0);
			} else {
				pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * True only when the cache service is bound and the local file for the given name exists on
	 * disk.
	 */
	private boolean isCachedFileAvailable(String file) {
		return audioCacheService != null && file != null && file.length() > 0
				&& new File(audioCacheService.getLocalPath(file)).exists();
	}

	/**
	 * Hands newList to the service while keeping the service's place. If the service list is a
	 * different playlist, nothing is handed over. If its contents differ, the index carries over:
	 * the service's own index when its item is the one playing, otherwise the playing item is
	 * searched in newList by equality and then by uri.
	 */
	private void syncPlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					// Example: the service index is 3 but the playing item sits at position 5 of
					// newList; the search finds 5 and that becomes newList's current index.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that could not be found (-1) leaves newList's own current index as
					// it was.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the two lists match, so the new list
				// reflects whether the service is playing.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * The playlist travels through the manager's static holder rather than the intent, so
	 * setLoadedPlaylist must come before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.action.SAVE", null, this,
				Radio31883_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio31883_playlist.json");
		Radio31883_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying the path, mode and id, then asks it to
	 * expand the resource arrays and save the result. PLAYLIST_EXPANDED or ERROR_EXPANDING later
	 * stops the spinner started here.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio31883_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio31883/radio_playlist_146358_130378_31883";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name as id ties every playlist built by this activity to the same identity.
		builder.id = getClass().getName();
		Radio31883_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio31883_track_files);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio31883_track_titles);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio31883_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio31883_track_types);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio31883_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True when the uri is non-null and differs from the last recorded one; while lastBadHtml is
	 * null every non-null uri counts as new. onPrepareDialog(3) uses it to decide between fetching
	 * stream info and showing empty info.
	 */
	private boolean isNewBadHtml(String paramString) {
		return paramString != null && !paramString.equals(lastBadHtml);
	}

	/**
	 * Stores the request, then offers the system write-settings screen. OK (-1) opens it for this
	 * package with request code 50, and onActivityResult resumes the request from there; any other
	 * answer or a cancel drops it.
	 */
	private void requestSettingsPermission(int paramInt1, int paramInt2) {
		pendingPermissionType = paramInt1;
		pendingTrackIndex = paramInt2;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
						switch (paramAnonymousInt) {
							case -1:
								Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// This settings action expects a "package:" uri naming the app
								// whose permission is changed.
								localIntent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
								startActivityForResult(localIntent, 50);
								break;
							case -2:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},

				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button value (-1 positive, -2
	 * negative); dismissing with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(paramString)
				.setPositiveButton(android.R.string.ok, paramOnClickListener)
				.setNegativeButton(android.R.string.cancel, paramOnClickListener)
				.setOnCancelListener(paramOnCancelListener).create().show();
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String paramString) {
		if ((paramString != null) && (paramString.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(paramString);
				toast.show();
			}
		}
	}

	/**
	 * -1 means derive the text color from the toolbar theme; any other value is used as given.
	 * iconTint starts as the text color and becomes the theme accent when a toolbar theme exists.
	 * The text color is applied to the play, pause and stop icons, the title and the time.
	 */
	private void applyThemeColor(int paramInt) {
		if (paramInt == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				// If the theme is missing, paramInt stays -1 and textColor keeps its previous
				// value.
				paramInt = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				textColor = paramInt;
			}
		} else {
			textColor = paramInt;
		}
		iconTint = textColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			iconTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(textColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(textColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * paramInt1 is a track index and paramInt2 the ringtone type (1, 2 or 4). It refuses, with a
	 * long toast (1), when storage is not mounted, there is no playlist or item, the item is a
	 * live stream, or a ringtone is asked for on a device without telephony. Otherwise
	 * SetRingtoneService does the work.
	 */
	private void setRingtone(int paramInt1, int paramInt2) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioitem = null;
				if (playlist.isValidIndex(paramInt1)) {
					audioitem = playlist.getItem(paramInt1);
				}
				if (audioitem != null) {
					if (audioitem.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(paramInt2)),
								1).show();

						return;
					}
					// Only ringtones (type 1) need telephony; notification and alarm sounds are
					// allowed anyway.
					if ((hasTelephony()) || (paramInt2 != 1)) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", paramInt2);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(paramInt2)),
					1).show();
		}

	}

	/**
	 * The view is found lazily, so calls before the layout exists or after it is gone do nothing.
	 */
	private void setCurrentTime(String paramString) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(paramString);
		}
	}

	/**
	 * Moves the playlist to the index and, if the adapter has an item there and a service is
	 * known, pushes the playlist to the service and sends its play action with that index.
	 * startService keeps playback running after onStop unbinds.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulled so that updatePlaybackUi looks the view up again and refreshes the title.
			trackTitleView = null;
			// Not bound yet: bind now and let onServiceConnected update the UI.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, 1);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is stored even when no view is found, so onSaveInstanceState keeps it and
	 * onCreate shows it later.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only 1, 2 and 4 are valid; for example 4 gives the alarm_sound string, and any other value
	 * throws IllegalArgumentException. All shown callers of setRingtone pass one of the three.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio31883_activity_title);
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
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 comes back from the write-settings screen. If the grant is now present, the stored
	 * request resumes through setSoundWithPermission, which next checks storage permission;
	 * otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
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
	 * Handles the control buttons and the shuffle and repeat indicators. Shuffle toggles; repeat
	 * cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step.
	 */
	@Override
	public void onClick(View paramView) {
		if (paramView != null) {
			switch (paramView.getId()) {
				case R.id.indicator_shuffle:
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					switch (getRepeatMode()) {
						default:
							break;
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

					}
					break;
				case R.id.next:
					// When the service plays this list, next and previous go to the service.
					// Otherwise they only move the local current index and redraw the list,
					// without starting playback.
					if (this.isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(
								this.audioService.getNextAction(), null,
								this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
					break;
				case R.id.prev:
					if (this.isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(
								this.audioService.getPreviousAction(), null,
								this, this.audioService.getClass());
						this.startService(intent);
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
					break;
				case R.id.stop:
					if (this.audioService != null) {
						Intent intent = new Intent(
								this.audioService.getStopAction(), null,
								this, this.audioService.getClass());
						this.startService(intent);
					}
					break;
				case R.id.pause:
					if (this.audioService != null) {
						Intent intent = new Intent(
								this.audioService.getPauseAction(), null,
								this, this.audioService.getClass());
						this.startService(intent);
					}
					break;
				case R.id.play:
					if (this.audioService != null) {
						// Play always hands the playlist to the service and starts the playlist's
						// current index, or 0 without a playlist.
						this.audioService.setPlaylist(this.playlist);
						this.audioService.playerType = 3;
						Intent intent = new Intent(
								this.audioService.getPlayAction(), null,
								this, this.audioService.getClass());
						intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);

						intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
						this.startService(intent);
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();

					}
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Each entry's item ID is the track index and its group ID the action, as set by
	 * onCreateItemContextMenu; an ID of -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Groups 1–3 need write-settings first; when it is missing the system screen is
			// offered, and the storage permission is checked after it.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
						break;
					}

					requestSettingsPermission(1, trackIndex);
					break;
				}

				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
						break;
					}

					requestSettingsPermission(2, trackIndex);
					break;
				}

				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
						break;
					}

					requestSettingsPermission(3, trackIndex);
					break;
				}

				break;
			// The share text comes from formatNowPlaying and falls back to listening_to with the
			// app name when empty.
			case 4:
				if (shareEnabled) {
					Intent i = null;
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(trackIndex);
						if (item1 != null) {
							String msg = formatNowPlaying(item1);
							String chooserMsg = msg.length() == 0 ? getString(R.string.listening_to,
									AppResources.getAppName(this, themeColor)) : msg;
							i = new Intent("android.intent.action.SEND");
							i.setType("text/plain");
							i.putExtra("android.intent.extra.TEXT", chooserMsg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					if (i != null) {
						startActivity(i);
					}
				}
				break;
			// Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
			// actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						item1.type.isLiveStream();
						pendingItem = item1;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download the track and play it when done.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLiveStream())) {
						// Fresh request codes keep these PendingIntents distinct: with flags 0, an
						// intent that matches an earlier one apart from extras would return the
						// old PendingIntent with its old extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item1.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
								Radio31883_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
						}
						Intent loadIntent = Radio31883_PlaylistManager.createLoadIntent(this, "Radio31883_playlist.json");
						// The play intent carries a pending load request for the saved playlist
						// alongside the playlist id and manager prefix.
						playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
							break;
						}
						// Without a bound cache service the same download is started by intent,
						// with autoplay and the pending play intent as extras.
						if (audioCacheService != null) {
							audioCacheService.download(item1.uri, false, true, pendingPlay);
						} else {
							Intent i = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item1.uri);
							i.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
							i.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(i);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Download only, with no autoplay; live streams and items not marked downloadable are
			// skipped.
			case 12:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if ((item1 != null) && (item1.isDownloadable()) && (!item1.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item1.uri);
						} else {
							Intent i = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item1.uri);
							i.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
							startService(i);
						}
					}

				}
				break;
			// Cancelling needs the bound cache service; with none it does nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			// Pause and stop act only when this track is the current one in the service's
			// playlist, so the menu cannot affect a different session.
			case 16:
				// Pause playback.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop playback.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current track it resets the service and zeroes the stored progress; for any
			// other track only the stored progress is zeroed, which needs the cache service. The
			// list redraws only if something changed.
			case 18:
				// Reset playback position.
				boolean changed = false;
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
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

				break;
			// Deletes the cached copy, by intent when the cache service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(trackIndex);
					if (item1 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item1.uri);
						} else {
							Intent i = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item1.uri);
							startService(i);
						}
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The order matters: controls are inflated before their buttons are looked up, the recycler
	 * exists before any updateTrackList, and saved state is read before the playlist decision that
	 * depends on showingTrackInfo.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean showingInfo;
		setToolbarTitle(R.string.Radio31883_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID (-1) leaves the inflated root with the id from its own layout.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(8);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = ((ImageButton) findViewById(R.id.stop));
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppResources.getThemeId(this);
		}
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
			// A restored fetch counts as a showing dialog, which forces the playlist load below to
			// use a max age of 0.
			if (pendingItem != null) {
				showingInfo = true;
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		} else {
			showingInfo = false;
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a rotation does not replay the
		// track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;
		// If the manager is idle: an expandable list is loaded asynchronously, with a max age of
		// 86400000 ms (24 hours) or 0 while info is shown; otherwise the list is built
		// synchronously from the resource arrays and shown at once.
		if (!Radio31883_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio31883_track_types,
					R.array.Radio31883_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist((!showingTrackInfo) && (!showingInfo) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio31883/radio_playlist_146358_130378_31883";
				builder = builder.fromResources(this,
						R.array.Radio31883_track_files,
						R.array.Radio31883_track_titles,
						R.array.Radio31883_track_descriptions,
						R.array.Radio31883_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				updateTrackList();
			}
		} else {
			// The manager is busy, so its broadcast will deliver the list; only the flags are set,
			// plus the spinner when it is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio31883_track_types,
						R.array.Radio31883_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio31883_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// 3 is the music stream, so the volume keys change media volume on this screen.
		setVolumeControlStream(3);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager localWindowManager = (WindowManager) getSystemService("window");
		Display localDisplay = localWindowManager.getDefaultDisplay();
		if (localDisplay != null) {
			displayRotation = localDisplay.getRotation();
		}
		applyThemeColor(-1);
	}

	/**
	 * Managed dialogs: each id is created once here and prepared in onPrepareDialog before every
	 * show; removeDialog(3) discards the progress dialog so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int paramInt) {
		switch (paramInt) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt) {
								// Dismissing or cancelling clears the flag so saved state no
								// longer reopens the dialog.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog localProgressDialog = new ProgressDialog(this);
				localProgressDialog.setMessage(getString(R.string.getting_track_info));
				localProgressDialog.setIndeterminate(true);
				localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
						// Cancelling the spinner cancels the fetch and forgets the pending item.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return localProgressDialog;
			default:
				return super.onCreateDialog(paramInt);
		}
	}

	/**
	 * Share is always shown as an action (2) with its icon, or removed entirely. Refresh stays
	 * only when needRefresh, and a spinner owed from startRefreshProgress is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareIndicatorShown) {
			MenuItem localMenuItem1 = menu.findItem(R.id.share);
			if (localMenuItem1 != null) {
				localMenuItem1.setShowAsAction(2);
			}
			if (localMenuItem1 != null) {
				localMenuItem1.setShowAsAction(2);
				localMenuItem1.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(localMenuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();

	}

	/**
	 * Items that set bool are consumed here; all others, including the shuffle choices, which
	 * leave bool false, also go to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		boolean bool = false;
		switch (paramMenuItem.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				bool = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(localIntent);
				}
				bool = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					bool = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					bool = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					bool = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.share:
				// The share text prefers the service's now-playing text, skipping the no_track
				// placeholder, plus the uri for remote items. Without a service track it uses the
				// playlist's current item, and with nothing it falls back to the app name.
				String str1 = "";
				if ((audioService != null) && (audioService.hasCurrentTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						str1 = getString(R.string.listening_to, title);
					}
					AudioItem localAudioItem = audioService.getCurrentItem();
					if ((localAudioItem != null) && (localAudioItem.isRemote())) {
						if (str1.length() > 0) {
							str1 = str1 + " ";
						}
						str1 = str1 + localAudioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					str1 = formatNowPlaying(playlist.getCurrentItem());
				}
				if (str1.length() == 0) {
					str1 = getString(R.string.listening_to,
							AppResources.getAppName(this, themeColor));
				}
				Intent localIntent = new Intent("android.intent.action.SEND");
				localIntent.setType("text/plain");
				localIntent.putExtra("android.intent.extra.TEXT", str1);
				startActivity(localIntent);
				bool = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 1).show();
				bool = true;
				break;
			default:
				break;
		}
		if (!bool) {
			return super.onOptionsItemSelected(paramMenuItem);
		}
		return true;
	}

	/**
	 * Saves scroll and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Dialog 2 fills its views from the track-info fields. Dialog 3 starts the fetch for
	 * pendingItem, choosing a stream, asset or remote task by the item's type.
	 */
	@Override
	protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
		super.onPrepareDialog(paramInt, paramDialog);
		if (paramInt == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView localTextView1 = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (localTextView1 != null) {
					localTextView1.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View localView1 = trackInfoView.findViewById(R.id.artist_heading);
				View localView2 = trackInfoView.findViewById(R.id.artist_line);
				TextView localTextView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section repeats one rule: a null or empty value hides the heading, divider
				// and text (GONE, 8); otherwise all three show the value.
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
					if (localView1 != null) {
						localView1.setVisibility(8);
					}
					if (localView2 != null) {
						localView2.setVisibility(8);
					}
					if (localTextView2 != null) {
						localTextView2.setVisibility(8);
					}
				} else {
					if (localView1 != null) {
						localView1.setVisibility(0);
					}
					if (localView2 != null) {
						localView2.setVisibility(0);
					}
					if (localTextView2 != null) {
						localTextView2.setText(trackInfoArtist);
						localTextView2.setVisibility(0);
					}
				}
				localView1 = trackInfoView.findViewById(R.id.album_heading);
				localView2 = trackInfoView.findViewById(R.id.album_line);
				TextView localTextView3 = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
					if (localView1 != null) {
						localView1.setVisibility(8);
					}
					if (localView2 != null) {
						localView2.setVisibility(8);
					}
					if (localTextView3 != null) {
						localTextView3.setVisibility(8);
					}
				} else {
					if (localView1 != null) {
						localView1.setVisibility(0);
					}
					if (localView2 != null) {
						localView2.setVisibility(0);
					}
					if (localTextView3 != null) {
						localTextView3.setText(trackInfoAlbum);
						localTextView3.setVisibility(0);
					}
				}
				localView1 = trackInfoView.findViewById(R.id.year_heading);
				localView2 = trackInfoView.findViewById(R.id.year_line);
				TextView localTextView4 = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
					if (localView1 != null) {
						localView1.setVisibility(8);
					}
					if (localView2 != null) {
						localView2.setVisibility(8);
					}
					if (localTextView4 != null) {
						localTextView4.setVisibility(8);
					}
				} else {
					if (localView1 != null) {
						localView1.setVisibility(0);
					}
					if (localView2 != null) {
						localView2.setVisibility(0);
					}
					if (localTextView4 != null) {
						localTextView4.setText(trackInfoYear);
						localTextView4.setVisibility(0);
					}
				}
				localView1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				localView2 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView localTextView5 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
					if (localView1 != null) {
						localView1.setVisibility(8);
					}
					if (localView2 != null) {
						localView2.setVisibility(8);
					}
					if (localTextView5 != null) {
						localTextView5.setVisibility(8);
					}
				} else {
					if (localView1 != null) {
						localView1.setVisibility(0);
					}
					if (localView2 != null) {
						localView2.setVisibility(0);
					}
					if (localTextView5 != null) {
						localTextView5.setText(trackInfoShoutcast);
						localTextView5.setVisibility(0);
					}
				}
				localView1 = trackInfoView.findViewById(R.id.description_heading);
				localView2 = trackInfoView.findViewById(R.id.description_line);
				TextView localTextView6 = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
					if (localView1 != null) {
						localView1.setVisibility(8);
					}
					if (localView2 != null) {
						localView2.setVisibility(8);
					}
					if (localTextView6 != null) {
						localTextView6.setVisibility(8);
					}
				} else {
					if (localView1 != null) {
						localView1.setVisibility(0);
					}
					if (localView2 != null) {
						localView2.setVisibility(0);
					}
					if (localTextView6 != null) {
						localTextView6.setText(trackInfoDescription);
						localTextView6.setVisibility(0);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted because the ScrollView has not been laid out yet at prepare
							// time, and scrolling before layout would not hold.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (paramInt == 3) {
			AudioItem localAudioItem = pendingItem;
			if (localAudioItem != null) {
				// A live stream whose uri counts as new gets a StreamInfoTask; otherwise the
				// dialog switches straight to empty info.
				if (localAudioItem.type.isLiveStream()) {
					if (isNewBadHtml(localAudioItem.uri)) {
						pendingItem = localAudioItem;
						Radio31883$15 localStreamFetchListener = new Radio31883$15(this, localAudioItem);
						StreamInfoTask localStreamInfoTask = new StreamInfoTask(localStreamFetchListener);
						trackInfoTask = localStreamInfoTask;
						String[] arrayOfString = new String[1];
						arrayOfString[0] = localAudioItem.uri;
						localStreamInfoTask.execute(arrayOfString);
					} else {
						showTrackInfo(localAudioItem, StreamInfo.empty());
					}
				} else {
					pendingItem = localAudioItem;
					Radio31883$16 localTrackFetchListener = new Radio31883$16(this, localAudioItem);
					if (localAudioItem.isAsset()) {
						AssetInfoTask localAssetInfoTask = new AssetInfoTask(localTrackFetchListener);
						trackInfoTask = localAssetInfoTask;
						try {
							String str2 = localAudioItem.uri;
							// Asset paths are relative to the playlist folder; for example folder
							// "radio" and uri "a.mp3" open "radio/a.mp3".
							String str3 = playlist != null ? playlist.folder : null;
							if ((str3 != null) && (!"".equals(str3))) {
								str2 = str3 + "/" + str2;
							}
							AssetFileDescriptor[] arrayOfAssetFileDescriptor = new AssetFileDescriptor[1];
							arrayOfAssetFileDescriptor[0] = getAssets().openFd(str2);
							localAssetInfoTask.execute(arrayOfAssetFileDescriptor);
						} catch (IOException localIOException) {
							localIOException.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio31883$17(this, localAudioItem));
							}
						}
					} else {
						RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localTrackFetchListener);
						trackInfoTask = localRemoteInfoTask;
						String[] arrayOfString = new String[1];
						arrayOfString[0] = localAudioItem.uri;
						localRemoteInfoTask.execute(arrayOfString);
					}
				}
			} else if (handler != null) {
				handler.post(new Radio31883$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1–3 are the pending types sent by setSoundWithPermission; a first result of 0
	 * (granted) sets ringtone type 1, 2 or 4. The pending request is cleared for every code,
	 * granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt) {
		switch (paramInt) {
			case 1:
				if (paramArrayOfInt.length > 0) {
					if (paramArrayOfInt[0] == 0) {
						setRingtone(pendingTrackIndex, 1);
					}
				}
				break;
			case 2:
				if (paramArrayOfInt.length > 0) {
					if (paramArrayOfInt[0] == 0) {
						setRingtone(pendingTrackIndex, 2);
					}
				}
				break;
			case 3:
				if (paramArrayOfInt.length > 0) {
					if (paramArrayOfInt[0] == 0) {
						setRingtone(pendingTrackIndex, 4);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
				break;
		}
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back from stopped: an expanded list is expanded again, and a saved one is reloaded if
	 * it is at most 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus localPlaylistStatus = Radio31883_PlaylistManager.readStatus(this);
			if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (localPlaylistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle paramBundle) {
		super.onRestoreInstanceState(paramBundle);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while dialog 2 is showing; otherwise the
	 * stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		View scrollView;

		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds with BIND_AUTO_CREATE (1), which creates the service if needed, and registers the
	 * three local receivers. It then syncs the controls, which acts only once the service is
	 * already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if ((!serviceBound) && (!serviceStarting)) {
			serviceStarting = true;
			Intent startIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, 1);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
			stateFilter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, stateFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateFilter.addAction("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateFilter.addAction("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases everything onStart set up and drops cached views so they are looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ((playlistExpandable) && (!Radio31883_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * paramInt1 is the toolbar color (-1 for none) and paints the controls bar; paramInt2 goes to
	 * applyThemeColor, where -1 means derive the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int paramInt1, int paramInt2) {
		if (paramInt1 != -1) {
			toolbarColor = paramInt1;
			LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (localLinearLayout != null) {
				localLinearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(paramInt2);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the long-press menu for a valid track: the item ID is the track index and the group
	 * ID is read back in onContextItemSelected as the action. The ringtone entry also needs
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneEnabled) && (hasTelephony())) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored; any other tap plays that track.
	 */
	@Override
	public void onItemClick(int paramInt) {
		if (paramInt < 0) {
			return;
		}
		playTrack(paramInt);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
		}
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and with the
	 * service's playback, off the main thread. It returns whether anything changed, and
	 * onPostExecute then redraws the list. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio31883 activity;

		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject) {
			Playlist currentPlaylist = activity.playlist;
			boolean bool1 = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// File checks count only when the network is available; queued downloads start
				// only on Wi-Fi.
				boolean canRead = NetworkState.isAvailable();
				boolean canDownload = NetworkState.isWifiConnected();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the comparison uses AudioItem.empty(),
					// so no item counts as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int j = 0; j < count && !isCancelled(); j++) {
						AudioItem localAudioItem2 = activity.playlist.getItem(j);
						if (localAudioItem2 != null) {
							String str1 = localAudioItem2.uri;
							boolean isCurrent = localAudioItem2.matches(currentItem);
							if (activity.audioCacheService.isTracked(str1)) {
								CacheItem localCacheItem = activity.audioCacheService.getCacheItem(str1);
								// A downloaded flag whose file is gone is cleared. A DOWNLOADED
								// state without the flag gets the flag when the file exists and
								// falls back to NONE when it does not.
								if (localCacheItem.downloaded) {
									if (!(canRead && activity.isCachedFileAvailable(localCacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(str1, false);
										bool1 = true;
									}
								} else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canRead && activity.isCachedFileAvailable(localCacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(str1, true);
									} else {
										activity.audioCacheService.updateStatus(str1, CacheItem.CacheState.NONE);
									}
									bool1 = true;
								}
								CacheItem.CacheState localCacheState = localCacheItem.state;
								// Queued items start downloading on Wi-Fi; items still marked
								// PLAYING or STREAMING that are not the current one are set to
								// STOPPED.
								if (canDownload && localCacheState == CacheItem.CacheState.QUEUED) {
									if (localAudioItem2.isDownloadable() && !localAudioItem2.type.isLiveStream()) {
										activity.audioCacheService.startDownload(localAudioItem2.uri);
									}
								} else if ((localCacheState == CacheItem.CacheState.PLAYING
										|| localCacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.updateStatus(str1, CacheItem.CacheState.STOPPED);
									bool1 = true;
								}
							}
							// The current item's state mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.updateStatus(str1, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.updateStatus(str1, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.updateStatus(str1, CacheItem.CacheState.PAUSED);
								}
								bool1 = true;
							}
						}
					}
				} else {
					// With no service only the file reconciliation runs.
					int count = activity.playlist.size();
					for (int j = 0; j < count && !isCancelled(); j++) {
						AudioItem localAudioItem2 = activity.playlist.getItem(j);
						if (localAudioItem2 != null) {
							String str1 = localAudioItem2.uri;
							if (activity.audioCacheService.isTracked(str1)) {
								CacheItem localCacheItem = activity.audioCacheService.getCacheItem(str1);
								if (localCacheItem.downloaded) {
									if (canRead && activity.isCachedFileAvailable(localCacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(str1, false);
								} else {
									if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canRead && activity.isCachedFileAvailable(localCacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(str1, true);
									} else {
										activity.audioCacheService.updateStatus(str1, CacheItem.CacheState.NONE);
									}
								}
								bool1 = true;
							}
						}
					}
				}
			}
			return new Boolean(bool1);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only when the sync was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object paramObject) {
			if ((!isCancelled()) && (((Boolean) paramObject).booleanValue()) && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the new list, keeping the current
	 * repeat and shuffle modes, sync it with the service and show it; LOADED also saves it.
	 * NOT_LOADED triggers an expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean autoPlay = false;
			if ("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the playlist is replaced, since it compares the service's list
				// with the old one.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					autoPlay = true;
				}

				// Read before the swap so the user's modes carry over to the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio31883_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateTrackList();
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				refreshPlaylist();
				return;
			}
			if ("com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					autoPlay = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio31883_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					updateTrackList();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
				return;
			}
			if (!"com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app146358.Radio31883.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					// valueOf throws IllegalArgumentException when the STATUS extra names no
					// PlaylistStatus constant.
					PlaylistStatus pls = PlaylistStatus.valueOf(playlistStatus);
					switch (pls) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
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

	/**
	 * Ignores every broadcast unless the service plays this playlist. It updates the buttons,
	 * blinking, progress and title as the playback state, position, now-playing text or error
	 * changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
					intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws on
					// anything else, including a missing extra.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop the title is blanked unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Every state change redraws the list so the row states follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						int pos = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
						setCurrentTime(TimeFormatter.format(pos));
					}
				} else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						// Text that arrives while stopped blanks the title, unless statusText is
						// null or already shows no_track.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if (!"com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves it unchanged.
					String msg = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
					if (msg != null)
						setTrackTitle(msg);
				}
			}
		}
	}
}
