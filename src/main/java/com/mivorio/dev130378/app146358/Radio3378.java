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
 * Acts as the click listener for the play, pause and stop buttons. It is also the item-click and
 * context-menu listener given to PlaylistAdapter in setupAdapter, so taps on list rows lead to
 * playTrack and long presses lead to onCreateItemContextMenu.
 */
public class Radio3378 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it whether the
	 * parent can be reached, passing the "material" key.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
	/**
	 * -1 means not yet resolved. onCreate fills it from AppResources.getThemeId only while it is
	 * still -1, and the share paths pass it to AppResources.getAppName to build the fallback share
	 * text.
	 */
	int accentColor = -1;

	//////////////////////////////////////////////////////////////////////////
	//
	// Activity state
	//
	//////////////////////////////////////////////////////////////////////////
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Holds the last text passed to setTrackTitle. It is saved under "StatusText" and shown again
	 * on recreation. The Stopped state and the now-playing handler compare it with the no_track
	 * string to decide whether the title should be cleared.
	 */
	private String statusText;
	/**
	 * Taken from the swatch background in onToolbarSwatchReady and painted behind the
	 * music_controls layout.
	 */
	private int toolbarColor;

	//////////////////////////////////////////////////////////////////////////
	//
	// Main UI elements
	//
	//////////////////////////////////////////////////////////////////////////
	protected RecyclerView recyclerView;
	/**
	 * Serves two jobs: savePlaybackState reads the first fully visible row from it, and
	 * setupAdapter scrolls it back to that row, which is stored under "listIndex".
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the options menu has no refresh item. updateRefreshAction and
	 * hideRefreshAction swap its action view between the refresh_progress layout and none.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh progress request made before the menu item existed. onCreateOptionsMenu
	 * replays it by calling updateRefreshAction. It is kept in the saved state as
	 * "StartProgressWhenActionReady".
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
	 * be expanded, so that the user can ask the playlist manager to expand it again.
	 */
	private boolean needRefreshAction;
	/**
	 * The inflated audio_track_info layout of dialog 2. onPrepareDialog fills its sections, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * A single Toast is reused by showToast, so quick shuffle or repeat changes replace the shown
	 * text instead of queueing several toasts.
	 */
	private Toast toast = null;

	//////////////////////////////////////////////////////////////////////////
	//
	// Playlist
	//
	//////////////////////////////////////////////////////////////////////////
	private Playlist playlist;

	//////////////////////////////////////////////////////////////////////////
	//
	// AudioService
	//
	//////////////////////////////////////////////////////////////////////////
	private AudioService audioService;
	/**
	 * Obtained in onCreate. All three receivers are registered through it in onStart and
	 * unregistered in onStop, so they only get broadcasts while the activity is started.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set once onServiceConnected runs and cleared in onServiceDisconnected or after unbindService
	 * in onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService is called, so a second onStart does not bind again while the
	 * first connection is still pending. onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * Receives the AudioService once binding completes. It refreshes the controls and then
	 * reconciles the activity's playlist with the one the service already holds before any pending
	 * auto-play is started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceReference, and get() on it yields the
			// AudioService used by the rest of the class.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// updateNowPlayingUi returns early unless the service is playing this activity's
			// playlist, so for another playlist the controls keep their idle look.
			updateNowPlayingUi();

			// Blink the time display while the playlist is paused
			if (audioService != null && isCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlink(Radio3378.this);
				}
			}

			// Synchronize playlist with service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// There are three cases. If the service holds nothing, it is given this playlist
				// with auto-play off. If it holds the same playlist, the activity adopts the
				// service's instance so its current index and player state match what is playing,
				// and the adapter is pointed at it. If it holds a different playlist, nothing is
				// replaced.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Give service our playlist
					audioService.setPlaylist(playlist);
					// Each hand-off of the playlist in this class also sets playerType to 3, the
					// same value sent in the PLAYER_TYPE extras.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Update playlist with latest state from service, and update UI
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// If app was started with an intent, auto-play the given track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}

				// If autoplay is pending, auto-play the first track in the playlist
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared here. audioService keeps its last value until onDestroy
		// sets it to null.
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	//////////////////////////////////////////////////////////////////////////
	//
	// AudioCacheService
	//
	//////////////////////////////////////////////////////////////////////////
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistLoadTask cacheListener;
	private CacheSyncTask cacheTask;
	/**
	 * Receives the cache service. On connect it selects "audio_cache.dat" and then merges
	 * "Radio3378_cache.dat" into it, in that order, so the merge targets the selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Radio3378_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// cacheListener is dropped along with the binding, so no load callback is kept for a
			// service that is gone.
			cacheListener = null;
		}
	};
	private SeekBar seekBar;
	/**
	 * On each tick the runnable shows or hides currentTimeView according to labelVisible and then
	 * flips that flag, which makes the time display blink. startBlink runs it while the track is
	 * paused, and stopBlink halts it and forces the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Radio3378.this.currentTimeView != null) {
				Radio3378.this.currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});

	//////////////////////////////////////////////////////////////////////////
	//
	// UI
	//
	//////////////////////////////////////////////////////////////////////////
	private int themeColor = -536870913;
	/**
	 * Recomputed in applyThemeColors as the toolbar theme's accent color, with themeColor as the
	 * fallback argument.
	 */
	private int tintColor = -536870913;
	private TextView currentTimeView;
	private TextView trackTitleView;

	//////////////////////////////////////////////////////////////////////////
	//
	// Context Menu
	//
	//////////////////////////////////////////////////////////////////////////
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	/**
	 * Holds the visibility that the next blink tick applies to currentTimeView.
	 */
	private boolean labelVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Created with the activity and used to post dialog work from lookup callbacks, so
	 * removeDialog and showDialog run through the handler's queue.
	 */
	private final Handler handler = new Handler();

	//////////////////////////////////////////////////////////////////////////
	//
	// Track info dialog
	//
	//////////////////////////////////////////////////////////////////////////
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It is saved as "GettingTrackInfo" while non-null, and
	 * onPrepareDialog for dialog 3 starts a lookup only when it is set.
	 */
	AudioItem trackInfoItem;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it.
	 * onPrepareDialog fills dialog 2 only while it is true.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The description scroll offset. It is captured in onSaveInstanceState and applied by a post
	 * in onPrepareDialog, and it is reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Set from the stream lookup's error callback for error codes -3 and -1. differsFromLastBad
	 * compares a stream URI with it, and on a match onPrepareDialog skips the network lookup and
	 * shows empty stream info. It is volatile so a write from the callback is seen by later reads
	 * on any thread.
	 */
	volatile String lastBadHtml;

	//////////////////////////////////////////////////////////////////////////
	// Other state
	//////////////////////////////////////////////////////////////////////////
	private int lastRotation = -1;
	/**
	 * True when the track resources list files the playlist manager can expand. It decides whether
	 * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads. It
	 * is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Index from the "AutoPlayTrack" launch extra, or -1 when none. Whichever runs first, the
	 * service connection or setupAdapter, consumes it once.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which clears it.
	 */
	private boolean retainingInstance;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Yields "radio_event", built by lower-casing "Radio" and appending "_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Handles the return from the system write-settings screen. If the app may now write settings,
	 * the saved request moves on to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Resume action that needed this permission
				if (pendingRequestType != -1 && pendingItemId != -1)
					handleStoragePermission(pendingRequestType, pendingItemId);
			} else {
				// Permission was not granted, reset the state
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		}

		// super is called for every request code, so results meant for the base activity still
		// reach it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Ringtones
	//
	///////////////////////////////////////////////////////////////////////////
	//
	// First the WRITE_SETTINGS permission is checked. If it is missing, the user is sent
	// to the settings screen and the result comes back in onActivityResult.
	//
	// With WRITE_SETTINGS granted, WRITE_EXTERNAL_STORAGE is checked and requested if
	// necessary. The user's answer comes back in onRequestPermissionsResult, where the
	// requested operation is completed if permission was given.

	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private int pendingRequestType = -1;  // Request type saved while we wait for a permission
	private int pendingItemId = -1;  // Context item ID saved while we wait for a permission

	/**
	 * Before API 23 the WRITE_SETTINGS permission is granted at install time, so this check
	 * returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The request is saved first, because the OK button leaves for the system settings screen and
	 * the result only comes back later in onActivityResult. Both the negative button and
	 * cancelling discard the saved request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int contextItemId) {
		pendingRequestType = requestType;
		pendingItemId = contextItemId;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page of this app itself instead
						// of the general list.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
						startActivityForResult(intent,
								REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Reset saved state so we don't set ringtone
						pendingRequestType = -1;
						pendingItemId = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Reset saved state so we don't set ringtone
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which value. Back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Buttons are matched by view id. A null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		int id = v.getId();

		// The playlist is handed to the service before the play intent, so the service plays this
		// list. The TRACK_INDEX extra is the playlist's current index, or 0 when there is no
		// playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				// Give service our playlist
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Start playing
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause/resume playback
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				// Stop playback
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylist()) {
				// Rewind to start of current track, or previous track
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio3378.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylist()) {
				// Skip to next track
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio3378.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
			// OFF. For example, two taps starting from OFF end on ALL_TRACKS.
			Playlist.RepeatMode mode = getPlaylistRepeatMode();
			switch (mode) {
				case OFF:
					// Change to Repeat One mode
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// Change to Repeat All mode
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// Change to OFF
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Each item's id is the row position, and its group id selects the action, so
	 * onContextItemSelected can look the track up again with playlist.getItem(itemId). The header
	 * falls back to a generic title when the row has no item. The ringtone item also needs a
	 * telephony-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(CONTEXT_GROUP_NOTIFICATION, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(CONTEXT_GROUP_ALARM, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
				menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE,
						R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the playlist position set in onCreateItemContextMenu. An id of -1 and unknown
	 * groups go to super. Every case that breaks out of the switch, including disabled actions and
	 * failed lookups, still returns true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		if (itemId == -1)
			return super.onContextItemSelected(item);

		AudioItem metadata;
		Intent intent = null;
		int groupId = item.getGroupId();

		// Only the item is recorded before dialog 3 is shown. The lookup itself starts when that
		// dialog is prepared in onPrepareDialog.
		if (groupId == CONTEXT_GROUP_TRACK_INFO) {
			if (playlist != null) {
				metadata = playlist.getItem(itemId);

				if (metadata != null) {
					metadata.type.isLiveStream();
					trackInfoItem = metadata;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId) {
			case CONTEXT_GROUP_RINGTONE:
				if (!ringtoneAllowed)
					break;

				// Step one of the permission flow. Without the write-settings right, the request
				// is parked and the rest continues from onActivityResult; with it, the storage
				// permission is checked at once.
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, itemId);

					// Result will come in the onActivityResult method after we get permission
					// we'll continue this operation or not based on the return result code

					return true;
				}

				handleStoragePermission(CONTEXT_GROUP_RINGTONE, itemId);
				return true; // We handled this item

			case CONTEXT_GROUP_NOTIFICATION:
				if (!notificationAllowed)
					break;

				if (!canWriteSettings()) {
					requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, itemId);

					// Result will come in the onActivityResult method after we get permission
					// we'll continue this operation or not based on the return result code

					return true;
				}

				handleStoragePermission(CONTEXT_GROUP_NOTIFICATION, itemId);
				return true; // We handled this item

			case CONTEXT_GROUP_ALARM:
				if (!alarmAllowed)
					break;

				if (!canWriteSettings()) {
					requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, itemId);

					// Result will come in the onActivityResult method after we get permission
					// we'll continue this operation or not based on the return result code

					return true;
				}

				handleStoragePermission(CONTEXT_GROUP_ALARM, itemId);
				return true; // We handled this item

			// The share text comes from describeItem. If it is empty, the listening_to string
			// formatted with the app name is used. The chooser only starts when an intent was
			// built.
			case CONTEXT_GROUP_SHARE:
				if (!shareAllowed)
					break;

				if (playlist != null) {
					metadata = playlist.getItem(itemId);

					if (metadata != null) {
						String text;

						text = describeItem(metadata);

						if (text.length() == 0)
							text = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}

				break;

			// Starts a download that is followed by playback. A PendingIntent to AudioService's
			// PLAY action carries the track index, player type, playlist id, manager prefix,
			// optional title, and a second PendingIntent that loads "Radio3378_playlist.json"
			// through the playlist manager. Separate RequestCodes.next() values keep the two
			// PendingIntents distinct.
			case MENU_CACHE_DOWNLOAD_AUTOPLAY:
				if (playlist != null) {
					metadata = playlist.getItem(itemId);

					// Live streams can't be cached
					if (metadata != null && metadata.isDownloadable() && !metadata.type.isLiveStream()) {
						int autoplayIntentId = RequestCodes.next();

						Playlist autoplayPlaylist = playlist;
						String title = metadata.title;

						Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null,
								this, AudioService.class);

						autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", itemId);
						autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);

						if (autoplayPlaylist != null)
							autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID",
									autoplayPlaylist.id);

						autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX",
								Radio3378_PlaylistManager.getActionPrefix());

						// Give service a title it can use to identify the track
						if (title != null && !title.isEmpty())
							autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);

						// Lets the service load the playlist from the playlist manager
						Intent getPlaylistIntent = Radio3378_PlaylistManager.buildLoadIntent(this,
								"Radio3378_playlist.json");
						autoPlayIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), getPlaylistIntent, 0));

						PendingIntent autoplayIntent = PendingIntent.getService(this,
								autoplayIntentId, autoPlayIntent, 0);

						// The download goes through the bound cache service when it is connected,
						// and otherwise through a DOWNLOAD intent carrying the same autoplay
						// PendingIntent. A null PendingIntent only produces the service error
						// toast.
						if (autoplayIntent != null) {
							if (cacheService != null) {
								// Request download
								cacheService.download(metadata.uri, false, true, autoplayIntent);
							} else {
								// Request download
								Intent serviceIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", metadata.uri);
								serviceIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", autoplayIntent);

								startService(serviceIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(Radio3378.this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();

						return true;
					}
				}

				break;

			// Same checks as the autoplay variant: the item must exist, be downloadable and not be
			// a live stream. The bound service is used when present, else a DOWNLOAD intent with
			// AUTOPLAY set to false.
			case MENU_CACHE_DOWNLOAD:
				if (playlist != null) {
					metadata = playlist.getItem(itemId);

					// Live streams can't be cached
					if (metadata != null && metadata.isDownloadable() && !metadata.type.isLiveStream()) {
						if (cacheService != null) {
							// Request download
							cacheService.startDownload(metadata.uri);
							return true;
						} else {
							// Request download
							Intent serviceIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", metadata.uri);
							serviceIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);

							startService(serviceIntent);
							return true;
						}
					}
				}

				break;

			// Cancelling needs the bound cache service; there is no intent fallback here.
			case MENU_CACHE_CANCEL:
				if (playlist != null && cacheService != null) {
					metadata = playlist.getItem(itemId);

					if (metadata != null) {
						cacheService.cancelDownload(metadata.uri);
						return true;
					}
				}

				break;

			case MENU_PLAY_TRACK:
			case CONTEXT_GROUP_PLAY_TRACK:
				playTrack(itemId);

				buildEventName();
				getActivityTitleForAnalytics();

				return true;

			// Pausing, like stopping below, only acts when the service owns this playlist and the
			// chosen row is its current index. For any other row the case breaks and still reports
			// the item as handled.
			case MENU_PAUSE_TRACK:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

					return true;
				}

				break;

			case MENU_STOP_TRACK:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

					return true;
				}

				break;

			// If the chosen row is the service's current track, the service is reset first. In
			// both branches the cache progress for that URI goes back to 0 and the rows are
			// redrawn.
			case MENU_CACHE_REMOVE:
				if (audioService != null && playlist != null) {
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();

						if (cacheService != null)
							cacheService.updateProgress(playlist.getItemUri(itemId), 0);

						changed = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.getItemUri(itemId), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;

			// The delete uses the bound cache service when present, otherwise a DELETE intent to
			// AudioCacheService carrying the item URI.
			case MENU_CACHE_DELETE:
				if (playlist != null) {
					metadata = playlist.getItem(itemId);

					if (metadata != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(metadata.uri);
							return true;
						} else {
							// Request delete
							intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", metadata.uri);
							startService(intent);
							return true;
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
	 * The order matters. The controls and list must exist before saved state is restored
	 * (setTrackTitle needs the view), and the playlist is built or requested before the ad and
	 * theme colors are applied. Binding to the service only happens later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio3378_activity_title);

		// Inflate audio controls
		ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.radio_controls);
			viewstub.setInflatedId(View.NO_ID);

			if (viewstub.inflate() == null)
				viewstub.setVisibility(View.GONE);
		}

		// Play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		// Pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// Stop button
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppResources.getThemeId(this);

		// Restore saved state
		boolean restoringTrackInfo;

		// restoringTrackInfo becomes true when dialog 2 was showing or a lookup was in progress.
		// It forces maxAge to 0 instead of 86400000 ms (24 hours) when the saved playlist is
		// loaded below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Track to play if app was launched to play a given track
		Intent intent = getIntent();
		// The auto-play track is read only on a fresh start, so a rotation does not replay it.
		if (intent != null) {
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// See if playlist contains files that can be expanded to playlist
		if (!Radio3378_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio3378_track_types,
							R.array.Radio3378_track_files);

			if (playlistExpandable) {
				// Need a refresh action so user can expand the playlist
				needRefreshAction = true;

				long maxAge;

				if (showingTrackInfo || restoringTrackInfo)
					maxAge = 0;
				else
					maxAge = 86400000L;

				loadPlaylist(maxAge);
			} else {
				// On a new instance both playlist and audioService are still null here, so
				// getPlaylistShuffleMode yields SEQUENTIAL. The id is the class name, the same id
				// expandPlaylist gives its playlist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio3378/radio_playlist_146358_130378_3378";
				expander = expander.fromResources(this, R.array.Radio3378_track_files,
						R.array.Radio3378_track_titles, R.array.Radio3378_track_descriptions,
						R.array.Radio3378_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();

				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio3378_track_types,
								R.array.Radio3378_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist manager is busy, show the refresh progress
			if (Radio3378_PlaylistManager.isBusy(this))
				updateRefreshAction();
		}

		// Makes the volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, contentAdLayout);

		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Passing -1 means the text color is taken from the toolbar theme, not from a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info, and its OK button and cancel both clear showingTrackInfo. Dialog
	 * 3 is an indeterminate progress dialog. Cancelling it stops the lookup and removes the
	 * dialog, so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// When id is 3 the ProgressDialog will be created then passed to onPrepareDialog
		switch (id) {
			case 2:    // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dlg, int w) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share action is pinned to the bar with its icon, or removed when sharing is disabled.
	 * The refresh item is kept only when needRefreshAction is set, and a progress request made
	 * earlier is replayed on it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				updateRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, contentAdLayout);
	}

	/**
	 * Cancels any running lookup and drops the service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Cases that set handled return true at once; the rest defer to super. The shuffle items leave
	 * handled false, so their result is whatever super returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Radio3378.this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();

				handled = true;
				break;

			// The scroll position and state are saved before the manager replaces the playlist
			// with the expanded one.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.share:
				String text = "";
				AudioItem currentTrack = null;

				// With a current track, the text is the listening_to string formatted with the
				// now-playing text (unless that is empty or equals no_track), followed by a space
				// and the URI when the item is remote. Without a service track, the playlist's
				// current item is described instead.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}

					currentTrack = audioService.getCurrentItem();

					if (currentTrack != null && currentTrack.isRemote()) {
						if (text.length() > 0)
							text += " ";

						text += currentTrack.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1)
						text = describeItem(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;

			case R.id.stop:
				if (audioService != null) {
					// Stop playback
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;

			default:
				break;
		}

		if (handled)
			return true;

		if (!super.onOptionsItemSelected(item))
			return false;

		return true;
	}

	/**
	 * Saves the scroll position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Remember the list scroll position and playback state
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each section's heading, divider and text are
	 * hidden when the value is null or empty. setTrackInfo always stores empty artist, album and
	 * year, so after a lookup filled by it those three sections are hidden.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Track info
			if (!showingTrackInfo)
				return;

			if (trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleView != null) {
					String title;

					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						title = getString(R.string.track_has_no_title);
					else
						title = trackInfoTitle;

					titleView.setText(title);
				}

				View heading, line;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its text;
						// before layout the ScrollView has nothing to scroll.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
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
		} else if (id == 3) {
			// Wait dialog
			final AudioItem filterMetadata = trackInfoItem;

			if (filterMetadata != null) {
				if (filterMetadata.type.isLiveStream()) {
					if (!differsFromLastBad(filterMetadata.uri)) {
						showTrackInfo(filterMetadata, StreamInfo.empty());
						return;
					}

					// Get info from the stream
					trackInfoItem = filterMetadata;
					StreamInfoTask.FetchListener listener = new StreamInfoTask.FetchListener() {
						@Override
						public final void onStreamInfo(StreamInfo info) {
							showTrackInfo(filterMetadata, info);
						}

						@Override
						public final void onError(String html, int error) {
							if (error == -3 || error == -1)
								lastBadHtml = html;
							showTrackInfo(filterMetadata, StreamInfo.empty());
						}
					};

					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{filterMetadata.uri});
					return;
				}

				trackInfoItem = filterMetadata;
				TrackInfoListener listener = new Radio3378$16(this, filterMetadata);

				if (filterMetadata.isAsset()) {
					// Get info from the asset file
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;

					// Asset paths are relative to the playlist folder when one is set. For
					// example, folder "radio" and uri "a.mp3" open "radio/a.mp3". If opening
					// fails, the lookup state is cleared and removing dialog 3 is posted, so it
					// runs after this prepare call returns.
					try {
						String filterPath = filterMetadata.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							filterPath = folder + "/" + filterPath;

						AssetFileDescriptor descriptor = getAssets().openFd(filterPath);
						task.execute(new AssetFileDescriptor[]{descriptor});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
					}

					return;
				}

				// Get info from the remote file
				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{filterMetadata.uri});
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the context group (1, 2 or 3), so it also selects the ringtone type to
	 * apply. Setting only proceeds when the first result is granted. The pending request is
	 * cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_GROUP_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Resume operation - now that we have permission!
					setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case CONTEXT_GROUP_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Resume operation - now that we have permission!
					setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case CONTEXT_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Resume operation - now that we have permission!
					setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * An expandable playlist is brought up to date when the activity comes back. Status EXPANDED
	 * triggers another expansion, and SAVED reloads the file with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Radio3378_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The description scroll offset is captured only while dialog 2 is showing. All other track
	 * info fields are written every time so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binding uses the START action with player type 3. Each receiver is created and registered
	 * only when its field is null, which pairs with onStop unregistering and nulling it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service if not already bound
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START",
					null, this, AudioService.class);

			intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it can be expanded and the manager hasn't saved it
		if (playlistExpandable && !Radio3378_PlaylistManager.isBusy(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// updateNowPlayingUi sets the title only when trackTitleView is null, so clearing it here
		// makes the next start refresh the title. seekBar is cleared the same way and is looked up
		// again by resetProgress.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Negative positions are ignored; any other row starts playing through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * A background of -1 means no swatch color, so only the foreground is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		if (background != -1) {
			toolbarColor = background;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(foreground);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Takes the mode from the local playlist first, then from the service, and uses SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode != null)
			return shuffleMode;

		if (playlist != null)
			return playlist.shuffleMode;
		else if (audioService != null)
			return audioService.getShuffleMode();

			// shuffleMode will be SEQUENTIAL if mode can't be fetched from
			// the player or from the playlist
		else
			return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * OFF is used when there is no playlist or it has no mode set.
	 */
	private Playlist.RepeatMode getPlaylistRepeatMode() {
		if (playlist != null && playlist.repeatMode != null)
			return playlist.repeatMode;

		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Writes the mode to both the local playlist and the service's playlist, which may be the same
	 * object, and persists it under "PLAYLIST_MODE". A toast is shown only when text is given; the
	 * options menu passes null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toast) {
		if (playlist != null)
			playlist.shuffleMode = newMode;

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = newMode;

		// Save the setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes the preference synchronously before returning.
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Repeat goes to the service through its setter rather than through its playlist. It is then
	 * stored on the local playlist and persisted under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);

		if (playlist != null)
			playlist.repeatMode = newMode;

		// Save the setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * A named preferences file used for shuffle and repeat, separate from the activity's own
	 * getPreferences(0) file that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Step two of the permission flow. Without storage permission, the user is shown a rationale
	 * dialog if they denied it before; otherwise the permission is requested directly. The request
	 * type is the request code, so onRequestPermissionsResult can pick the ringtone type. With
	 * permission already granted, the item is set at once and the pending request is cleared.
	 */
	private void handleStoragePermission(int requestType, int itemId) {
		pendingRequestType = requestType;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// If user has denied permission in the past, show a dialog asking them to approve
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request storage permission
								ActivityCompat.requestPermissions(Radio3378.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Reset saved state so we don't return to this operation
								pendingRequestType = -1;
								pendingItemId = -1;

								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Reset saved state so we don't return to this operation
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request),
						listener,
						cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}

			return;
		}

		// If we get here, we already have permission
		switch (requestType) {
			case CONTEXT_GROUP_RINGTONE:
				setItemAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_GROUP_NOTIFICATION:
				setItemAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_GROUP_ALARM:
				setItemAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestType = -1;
		pendingItemId = -1;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and for TYPE_RINGTONE a telephony-capable device. Each failure
	 * shows its own toast. The work itself is handed to SetRingtoneService with the item, the
	 * playlist folder and the type.
	 */
	private void setItemAsRingtone(int contextItemId, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(Radio3378.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(Radio3378.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem metadata = null;
		boolean isValidItem = playlist.isValidIndex(contextItemId);

		if (isValidItem)
			metadata = playlist.getItem(contextItemId);

		if (metadata == null) {
			Toast.makeText(Radio3378.this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Do not try to set a live stream
		if (metadata.type.isLiveStream()) {
			Toast.makeText(Radio3378.this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs phone service; notification and alarm sounds are allowed on
		// any device.
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(Radio3378.this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent serviceIntent = new Intent(Radio3378.this, SetRingtoneService.class);

		serviceIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", metadata);
		serviceIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		serviceIntent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(serviceIntent);
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws for any other value.
	 * This class only passes those three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}

		return typeName;
	}

	/**
	 * Ignores every broadcast while the service is playing some other playlist. State changes
	 * switch the buttons and blink, position changes update the time, text changes update the
	 * title, and errors replace the title with the message.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylist())
				return;

			if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateExtra = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(playbackStateExtra);

				switch (playbackState) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						showPauseButton(true);
						stopBlink(Radio3378.this);

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;

					// On Stopped the progress is reset, play is shown, blinking stops, and the
					// title is cleared unless it already reads no_track.
					case Stopped:
						resetProgress(Radio3378.this);
						showPauseButton(false);
						stopBlink(Radio3378.this);

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Playing:
						updateNowPlayingUi();
						showPauseButton(true);
						stopBlink(Radio3378.this);

						break;

					case Paused:
						showPauseButton(false);
						startBlink(Radio3378.this);

						break;

					default:
						break;
				}

				// Every state change redraws the rows so they can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentSeconds;
					currentSeconds = intent.getIntExtra(
							"com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentSeconds);
					setCurrentTimeText(
							TimeFormatter.format(currentSeconds));
				} else {
					int currentSeconds;
					currentSeconds = intent.getIntExtra(
							"com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					setCurrentTimeText(
							TimeFormatter.format(currentSeconds));
				}
			} else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String metadata = intent.getStringExtra(
						"com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");

				if (metadata == null || metadata.length() == 0) {
					metadata = getString(R.string.no_track);
				} else if (audioService != null && audioService
						.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					metadata = "";
				}

				setTrackTitle(metadata);
			} else if ("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The pause button is shown only when playing and the service owns this playlist; in every
	 * other case the play button is shown. Both buttons are looked up lazily.
	 */
	private void showPauseButton(boolean playing) {
		if (playing && isCurrentPlaylist()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Registers a playlist shell with the same path, id and modes with the manager, then sends the
	 * resource array ids so the manager fills it in. SAVE_AFTER_EXPANDING makes the manager write
	 * "Radio3378_playlist.json" itself. The spinner shows until PLAYLIST_EXPANDED or an expanding
	 * error arrives.
	 */
	private void expandPlaylist() {
		// Start playlist manager service to expand playlist
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio3378_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio3378/radio_playlist_146358_130378_3378";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio3378_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio3378_track_files);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio3378_track_titles);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio3378_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio3378_track_types);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
				"Radio3378_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Asks the manager to read the saved playlist file, given as maxAge in milliseconds. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.action.LOAD",
				null, this, Radio3378_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
				"Radio3378_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * The manager saves whatever playlist it holds as current, so this playlist is set there
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.action.SAVE", null,
				this, Radio3378_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
				"Radio3378_playlist.json");
		Radio3378_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Handles the manager's results. The new playlist replaces the field but keeps the user's
	 * repeat and shuffle modes, syncPlaylist copies the service's position into it, and the
	 * adapter is rebound.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean shouldResumePlayback;
			Playlist newPlaylist;
			Playlist.RepeatMode oldRepeatMode;
			Playlist.ShuffleMode oldShuffleMode;

			if ("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.broadcast.PLAYLIST_LOADED".
					equals(action)) {
				// Whether to resume is decided before the field is replaced: true when the service
				// has no playlist or holds the same one as the old playlist.
				if (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist()
								.isSamePlaylist(playlist)))
					shouldResumePlayback = true;
				else
					shouldResumePlayback = false;

				oldRepeatMode = getPlaylistRepeatMode();
				oldShuffleMode = getPlaylistShuffleMode();

				newPlaylist = Radio3378_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylist(Radio3378.this, playlist);
					setupAdapter();
					// After a load, the playlist, now carrying the current modes and position, is
					// saved back through the manager.
					savePlaylist();

					if (shouldResumePlayback) {
						// Give service our playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlayingUi();

					// Blink the time display while the playlist is paused
					if (audioService != null && isCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlink(Radio3378.this);
						}
					}
				}
			} else if ("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action)) {
				// Same steps as for a load, minus the save, because the expansion was requested
				// with SAVE_AFTER_EXPANDING. The refresh spinner is hidden even when no playlist
				// came back.
				if (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist()
								.isSamePlaylist(playlist)))
					shouldResumePlayback = true;
				else
					shouldResumePlayback = false;

				oldRepeatMode = getPlaylistRepeatMode();
				oldShuffleMode = getPlaylistShuffleMode();
				newPlaylist = Radio3378_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylist(Radio3378.this, playlist);
					setupAdapter();

					if (shouldResumePlayback) {
						// Give service our playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.broadcast.PLAYLIST_SAVED".
					equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev130378.app146358.Radio3378.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expanding error needs action: it stops the spinner. Saving and loading
				// errors leave the screen unchanged.
				String statusString = intent.getStringExtra(
						"com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							// Ignored
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * When the service holds a different playlist, it returns before the hand-off, so the other
	 * playlist keeps playing. For the same playlist in another form, the current index is taken
	 * from the service, or found in source by exact item and then by URI. The player state is
	 * copied, and source goes to the service.
	 */
	private void syncPlaylist(Radio3378 activity, Playlist source) {
		if (audioService == null || source == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			Playlist.prepare();

			if (!servicePlaylist.matches(activity.playlist)) {
				// Nothing for us to do if playlists are different
				if (!servicePlaylist.isSamePlaylist(source))
					return;

				int currentIndex = servicePlaylist.getCurrentIndex();

				// The service's own index is trusted only when its item is the service's current
				// item; otherwise the index comes from searching source, or stays -1 when the
				// service has no current item.
				if (currentIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						// Try for an exact match first, then match on the URI alone
						currentIndex = source.indexOf(currentItem);
						if (currentIndex == -1)
							currentIndex = source.indexOfUri(currentItem.uri);
					} else
						currentIndex = -1;
				}

				if (source.isValidIndex(currentIndex))
					source.setCurrentIndex(currentIndex);
			}

			source.playerState = audioService.getState();
		}

		audioService.setPlaylist(source);
		audioService.playerType = 3;
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. The list is scrolled back
	 * to the saved "listIndex", and a pending auto-play is handled when the service is already
	 * bound.
	 */
	private void setupAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio3378));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the list scroll position
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or paused on another
				// playlist, because && binds tighter than ||. For example, a service paused on
				// this same playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending)
					return;

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), the player state name and
	 * the current track index in the activity's preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	// True if the service is playing this activity's playlist
	private boolean isCurrentPlaylist() {
		// All three conditions must hold; with no service or no playlist it is false.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Records the text in statusText so it survives recreation, and caches the title view after
	 * the first lookup.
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

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The index is moved even without a service. The track itself is read from the adapter, and
	 * nothing is sent unless both it and the service exist. Clearing trackTitleView makes
	 * updateNowPlayingUi rewrite the title.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem metadata = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (metadata != null && audioService != null) {
			// Give service our playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;

			// If the service is not bound yet, it is bound with the play intent, and
			// onServiceConnected refreshes the controls once the connection is up.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	private static void startBlink(Radio3378 activity) {
		if (activity.blinkTimer != null) {
			activity.blinkTimer.start();
		}
	}

	/**
	 * Blinking is only stopped, and the label forced visible, once currentTimeView is known, so
	 * the blink never leaves the time hidden.
	 */
	private static void stopBlink(Radio3378 activity) {
		if (activity.blinkTimer != null && activity.currentTimeView != null) {
			activity.blinkTimer.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * No TelephonyManager counts as phone service being present. PHONE_TYPE_NONE, as on a device
	 * without telephony, counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Does nothing unless the service owns this playlist. A position of -1 shows "0:00". While
	 * playing, progressUpdater is scheduled 1000 ms later to keep the time moving.
	 */
	private void updateNowPlayingUi() {
		if (audioService == null || !isCurrentPlaylist())
			return;

		// Track name
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int currentSeconds;
			currentSeconds = audioService.getPosition();

			if (currentSeconds != -1) {
				setCurrentTimeText(
						TimeFormatter.format(currentSeconds));
			} else
				setCurrentTimeText("0:00");

			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		} else
			setCurrentTimeText("0:00");

		showPauseButton(audioService.isPlaying());
	}

	/**
	 * Reads the position and updates the seek bar and time, then posts itself again 1000 ms later
	 * while the service is still playing. The chain ends on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;

			int currentSeconds;

			if (seekBar != null) {
				currentSeconds = audioService.getPosition();

				if (currentSeconds != -1) {
					seekBar.setProgress(currentSeconds);
					setCurrentTimeText(TimeFormatter.format(currentSeconds));
				} else {
					seekBar.setProgress(currentSeconds);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				currentSeconds = audioService.getPosition();

				if (currentSeconds != -1) {
					setCurrentTimeText(TimeFormatter.format(currentSeconds));
				} else {
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds a one-line description. For title "Song", artist "A", no album and year "1999", the
	 * result is "Song (A, 1999)"; with only an album it is "Song (Alb)". Remote items also get a
	 * space and their URI. Without a title the URI alone is used. The result is always wrapped in
	 * the listening_to string.
	 */
	private String describeItem(AudioItem metadata) {
		String result = "";

		if (metadata != null) {
			String title = metadata.title;

			if (title != null && title.length() > 0) {
				boolean validArtist, validAlbum, validYear;

				String artist = metadata.artist;
				String album = metadata.album;
				String year = metadata.year;

				if (artist != null && artist.length() > 0)
					validArtist = true;
				else
					validArtist = false;

				if (album != null && album.length() > 0)
					validAlbum = true;
				else
					validAlbum = false;

				if (year != null && year.length() > 0)
					validYear = true;
				else
					validYear = false;

				if (validArtist || validAlbum || validYear) {
					result = title + " (";

					if (validArtist) {
						result += artist;

						if (validAlbum)
							result += ", " + album;

						if (validYear)
							result += ", " + year;
					} else if (validAlbum) {
						result += album;
						if (validYear)
							result += ", " + year;
					} else
						result += year;

					result += ")";
				} else
					result = title;

				if (metadata.isRemote()) {
					if (result.length() > 0)
						result += " ";

					result += metadata.uri;
				}
			} else {
				String filename = metadata.uri;
				if (filename != null &&
						filename.length() > 0) {
					result = metadata.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio3378_activity_title);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Context menu groups
	//
	///////////////////////////////////////////////////////////////////////////
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * Groups 1 to 3 also serve as the storage permission request codes and as pendingRequestType
	 * values, which onRequestPermissionsResult and handleStoragePermission switch on.
	 */
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;

	/**
	 * Groups 11 to 19 are dispatched by onContextItemSelected. As with the groups above, each
	 * item's id is a playlist position.
	 */
	private static final int MENU_CACHE_DOWNLOAD_AUTOPLAY = 11;
	private static final int MENU_CACHE_DOWNLOAD = 12;
	private static final int MENU_CACHE_CANCEL = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_GROUP_PLAY_TRACK = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_CACHE_REMOVE = 18;
	private static final int MENU_CACHE_DELETE = 19;

	/**
	 * Empty or null messages are ignored. The shared Toast is created on first use and then only
	 * gets new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Refresh action
	//
	///////////////////////////////////////////////////////////////////////////
	private void updateRefreshAction() {
		// When the refresh item exists, the spinner is shown on it and nothing is deferred.
		// Otherwise startProgressWhenReady is set, so onCreateOptionsMenu shows the spinner once
		// the menu is built.
		boolean saveProgressState = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			saveProgressState = false;
		}

		startProgressWhenReady = saveProgressState;
	}

	/**
	 * Removes the spinner when the item exists and always clears the deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar when it is not cached, then sets it to 0 and the time to "0:00".
	 */
	private static void resetProgress(Radio3378 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}

	/**
	 * May run from a lookup callback. The task state is cleared at once, while the dialog work is
	 * posted: remove the progress dialog, fill the fields, reset the scroll, then show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					setTrackInfo(Radio3378.this, item, streamInfo);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished lookup, as showTrackInfo does.
	 */
	static void resetTrackInfoState(Radio3378 activity) {
		// Clearing both lets a later showDialog(3) start a fresh lookup, and keeps
		// onSaveInstanceState from saving "GettingTrackInfo".
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/**
	 * onPrepareDialog fills the views from the fields; a new result starts at the top.
	 */
	static void refreshTrackInfoViews(Radio3378 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Dialog 2 is built in onCreateDialog and filled in onPrepareDialog; nothing else to prepare.
	 */
	static void prepareTrackInfoDialog(Radio3378 activity) {
	}

	/**
	 * Returns false without a bound cache service or for a null or empty name; otherwise it checks
	 * whether the file exists on disk.
	 */
	private static boolean isCachedFile(Radio3378 activity, String filename) {
		boolean exists;

		if (activity.cacheService == null || filename == null || !(filename.length() > 0)) {
			exists = false;
		} else {
			File file = new File(filename);
			exists = file.exists();
		}

		return exists;
	}

	/**
	 * Stream info other than StreamInfo.empty() (compared by reference) appends the song title
	 * after two line separators and builds a five-line block: online or offline (any nonzero
	 * status counts as online), current and unique listeners, peak, maximum and bitrate. Artist,
	 * album and year are always empty strings, and the description comes from the item.
	 */
	private static void setTrackInfo(Radio3378 activity, AudioItem item, StreamInfo info) {
		String title, artist, album, year, shoutcastInfo, description;

		if (info != null && info != StreamInfo.empty()) {
			final String NL = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
				title = item.title + NL + NL + info.getSongTitle();
			else
				title = item.title;

			shoutcastInfo =
					(
							(info.status != 0 ? activity.getString(R.string.metadata_status_online) :
									activity.getString(R.string.metadata_status_offline)) +
									NL + activity.getString(R.string.metadata_current_listeners,
									(info.currentListeners), (info.uniqueListeners)) +
									NL + activity.getString(R.string.metadata_peak_listeners, (info.peakListeners)) +
									NL + activity.getString(R.string.metadata_max_listeners, (info.maxListeners)) +
									NL + activity.getString(R.string.metadata_bitrate, (info.bitrate))
					);
		} else {
			title = item.title;
			shoutcastInfo = "";
		}

		artist = "";
		album = "";
		year = "";
		description = item.description;

		activity.trackInfoTitle = title;
		activity.trackInfoArtist = artist;
		activity.trackInfoAlbum = album;
		activity.trackInfoYear = year;
		activity.trackInfoShoutcast = shoutcastInfo;
		activity.trackInfoDescription = description;
	}

	/**
	 * Runs off the main thread to bring cache entries in line with the files on disk and with what
	 * the service is playing. It returns whether any entry changed, and onPostExecute then redraws
	 * the list. The activity field must be assigned before execute, since doInBackground reads it
	 * first.
	 */
	final class CacheSyncTask
			extends AsyncTask {
		Radio3378 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean cachePlaylistItems = false;

			if (currentPlaylist != null &&
					activity.cacheService != null) {
				boolean storageAvailable = NetworkState.isAvailable();
				boolean downloadAllowed = NetworkState.isWifiConnected();

				if (activity.audioService != null) {
					boolean isCurrentPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;

					if (isCurrentPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int count = activity.playlist.size();

					// The loop checks isCancelled on each item, so cancelling in onStop ends the
					// pass early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String filename = item.uri;

						boolean isCurrentItem;
						// When the service plays another playlist, currentItem is
						// AudioItem.empty(), which a playlist item is not expected to match.
						isCurrentItem = item.matches(currentItem);

						if (activity.cacheService.isTracked(filename)) {
							CacheItem cacheItem =
									activity.cacheService.getCacheItem(filename);

							// An entry marked downloaded whose file is missing is marked not
							// downloaded. An entry in state DOWNLOADED without the flag gets the
							// flag when the file exists, or is reset to NONE when it does not.
							if (cacheItem.downloaded) {
								if (!(storageAvailable && isCachedFile(activity, cacheItem.fileName))) {
									// The cache entry is wrong, the file doesn't exist
									activity.cacheService.setDownloaded(filename, false);
									cachePlaylistItems = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && isCachedFile(activity, cacheItem.fileName)) {
									// The file exists
									activity.cacheService.setDownloaded(filename, true);
								} else {
									// The cache entry is wrong, the file doesn't exist
									activity.cacheService.updateStatus(filename,
											CacheItem.CacheState.NONE);
								}

								cachePlaylistItems = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued items start downloading only when downloadAllowed holds and
							// the item is downloadable and not a live stream. An entry that claims
							// PLAYING or STREAMING for a track the service is not playing is set
							// to STOPPED.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.startDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentItem)) {
								// The entry shows it's playing but the service isn't playing it
								activity.cacheService.updateStatus(filename,
										CacheItem.CacheState.STOPPED);

								cachePlaylistItems = true;
							}
						}

						// The service's current item gets STREAMING or PLAYING while playing, or
						// PAUSED while paused. In any other state it is skipped with no update.
						if (isCurrentPlaylist && isCurrentItem) {
							CacheItem.CacheState cacheState;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									cacheState = CacheItem.CacheState.STREAMING;
								else
									cacheState = CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused())
								cacheState = CacheItem.CacheState.PAUSED;
							else
								continue;

							activity.cacheService.updateStatus(filename, cacheState);
							cachePlaylistItems = true;
						}
					}
				} else {
					// Without the player service, only the file-existence checks run; play states
					// are left untouched.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String filename = item.uri;

						if (activity.cacheService.isTracked(filename)) {
							CacheItem cacheItem =
									activity.cacheService.getCacheItem(filename);

							if (cacheItem.downloaded) {
								if (storageAvailable && isCachedFile(activity, cacheItem.fileName))
									continue;

								activity.cacheService.setDownloaded(filename, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if (storageAvailable && isCachedFile(activity, cacheItem.fileName))
									activity.cacheService.setDownloaded(filename, true);
								else
									activity.cacheService.updateStatus(filename,
											CacheItem.CacheState.NONE);
							}

							cachePlaylistItems = true;
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			return new Boolean(cachePlaylistItems);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object value) {
			Boolean syncSucceeded = (Boolean) value;

			// A cancelled task makes no UI change. Otherwise the rows are redrawn only when some
			// entry changed.
			if (isCancelled())
				return;

			if (syncSucceeded && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * False for a null URI or one equal to lastBadHtml; only then does onPrepareDialog skip the
	 * stream lookup.
	 */
	private boolean differsFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * With -1, the text color comes from the toolbar theme when one is found, and themeColor is
	 * left alone otherwise. Any other value is used as given. The result is applied as an SRC_IN
	 * filter on the play, pause and stop icons and as the text color of the title and time views.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int styleResId = ThemeUtils.getThemeResId(this,
					R.attr.toolbar_theme);

			if (styleResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
				themeColor = textColor;
			}
		} else
			themeColor = textColor;

		tintColor = themeColor;

		int styleResId = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);

		if (styleResId != 0) {
			tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), themeColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(themeColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}

		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

}
