/*
 * Shows a playlist whose rows, play/pause/stop controls, seek bar and time label follow a bound
 * AudioService, while Radio7358_PlaylistManager loads, expands or saves the playlist and answers
 * through local broadcasts. onStart binds the service and registers the receivers, and onStop
 * unbinds and unregisters them, so service events are handled only between the two. The playlist
 * field ties everything together: taps, buttons and menus change it, hand it to the service and
 * send play, pause, stop, next or previous intents, and the receivers swap in new playlists.
 * Context menus lead through permission steps to setting sounds, sharing, cache actions or a
 * track-info lookup.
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

public class Radio7358 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen is reachable
	 * under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper =
			new MivorioActivity.ActivityHelper();
	/**
	 * Last text given to setTrackTitle. It is saved as "StatusText" and compared with
	 * R.string.no_track when playback stops, to decide whether the title should be blanked.
	 */
	private String statusText;
	/**
	 * Taken from the binder's service reference in onServiceConnected and set to null only in
	 * onDestroy, so every use first checks it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	/**
	 * Filled only by cacheConnection. While it is null, the cache actions in onContextItemSelected
	 * fall back to starting AudioCacheService with DOWNLOAD or DELETE intents, and cancelling a
	 * download is skipped.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop; its background pass reads this activity's playlist and
	 * services through its activity field.
	 */
	private CacheSyncTask cacheSyncTask;
	protected android.support.v7.widget.RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when showRefreshAction ran before the refresh menu item existed; onCreateOptionsMenu
	 * then applies the spinner. Saved across recreation as "StartProgressWhenActionReady".
	 */
	private boolean progressWhenReady;
	/**
	 * The list's playlist. It is built in onCreate or replaced by PlaylistManagerReceiver, and
	 * reaches the service through setPlaylist or by adopting the service's own instance in
	 * onServiceConnected.
	 */
	private Playlist playlist;
	/**
	 * Whether the playlist comes from the manager service (load or expand) rather than being built
	 * directly from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both playlist and service exist; consumed by
	 * onServiceConnected or setupPlaylistList.
	 */
	private boolean autoPlayPending;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Inflated body of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog (id 2) is open; saved as "ShowingTrackInfo" and cleared by
	 * the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Texts for the track-info dialog's sections; an empty or null value hides the matching
	 * heading, divider line and text. All of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri of the last live stream whose status lookup ended with code -3 or -1. isNewBadHtml
	 * compares against it, so dialog 3 shows that stream's info without fetching again. Saved as
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info lookup is running; saved as "GettingTrackInfo" so a recreated activity can
	 * start the lookup again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task; cancelled with cancel(true) when dialog 3 is cancelled or the activity
	 * is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppResources.getThemeId, and it is passed
	 * to AppResources.getAppName for share text.
	 */
	int themeColor = -1;
	private boolean retainingInstance;
	/**
	 * Pending sound request carried between asynchronous steps: the code is the menu group 1, 2 or
	 * 3 and the type field holds the playlist index. -1 in either means nothing pending; each
	 * dialog exit and each permission result resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private SeekBar seekBar;
	/**
	 * Starting colors, kept until applyThemeColors replaces them from the theme or the toolbar
	 * swatch.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound is set by the connection callback; serviceBinding marks a bind request already
	 * made, so onStart does not bind twice. onServiceConnected leaves serviceBinding true, and
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Gate both the context menu entries and their handlers; as initialised, only sharing is
	 * enabled.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	/**
	 * Decides whether the options menu keeps the share item as an always-shown action.
	 */
	private boolean showShareAction = true;
	private int toolbarColor;
	/**
	 * Visibility the next blink tick applies; flipped on each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	/**
	 * Each tick toggles the time label between visible and invisible, so a paused position blinks;
	 * stopTimeBlink stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(() -> {
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int rotation = -1;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start so
	 * recreation does not replay it. -1 means none; it is reset by onServiceConnected or
	 * setupPlaylistList, whichever first finds both playlist and service.
	 */
	private int autoPlayTrack = -1;
	private PlaylistLoadTask boundTask;

	/**
	 * Binding callbacks for AudioService. On connection the activity adopts or supplies a
	 * playlist, redraws its controls and runs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			// Redraws title, time and buttons now that the service can be queried; blinking starts
			// when the service is paused on this playlist.
			refreshPlaybackUi();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// Three cases: a service with no playlist, or an empty one, gets this playlist; a
				// service already holding the same playlist keeps its own instance, which the
				// activity and adapter then adopt so both show the service's current index and
				// state; a service holding a different playlist is left untouched. Player type 3
				// and auto-play off are set in the first two cases.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// A specific auto-play index wins over the generic request, and either runs once
				// and is then cleared. Example: launched with AutoPlayTrack 5, this calls
				// playTrack(5) and sets autoPlayTrack back to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	/**
	 * Binding callbacks for AudioCacheService; on connection it selects the shared cache file and
	 * merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio7358_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			boundTask = null;
		}
	};

	/**
	 * Builds the now-playing sentence for an item: the title, then a parenthesised list of
	 * whichever of artist, album and year are non-empty, joined by ", ". Example: title "Song",
	 * artist "A", no album and year "1999" give "Song (A, 1999)"; with only album "B" it gives
	 * "Song (B)". Remote items get a space and their uri appended. Without a title the uri alone
	 * is used, a null item leaves that part empty, and the result always goes through
	 * R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackInfo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackInfo = title + " (";
					if (hasArtist) {
						trackInfo = trackInfo + artist;
						if (hasAlbum) {
							trackInfo = trackInfo + ", " + album;
						}
						if (hasYear) {
							trackInfo = trackInfo + ", " + year;
						}
					} else if (hasAlbum) {
						trackInfo = trackInfo + album;
						if (hasYear) {
							trackInfo = trackInfo + ", " + year;
						}
					} else if (hasYear) {
						trackInfo = trackInfo + year;
					}
					trackInfo = trackInfo + ")";
				} else {
					trackInfo = title;
				}
				if (audioItem.isRemote()) {
					if (trackInfo.length() > 0) {
						trackInfo = trackInfo + " ";
					}
					trackInfo = trackInfo + audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					trackInfo = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[]{trackInfo});
	}

	/**
	 * Storage step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Code 1, 2 or 3
	 * (ringtone, notification, alarm menu groups) maps to sound type 1, 2 or 4 for setAsSound.
	 * Without the permission it explains first when the system asks for a rationale, or requests
	 * at once with the code as request code, and onRequestPermissionsResult finishes with the
	 * stored index. With the permission it acts immediately and clears the pending fields.
	 */
	private void requestSetSound(int code, int index) {
		this.permissionRequestCode = code;
		this.permissionRequestType = index;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		// checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
		if (permissionCheck != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// which is -1 for the positive (OK) button and -2 for the negative
						// (Cancel) button; only OK keeps the pending fields, because
						// onRequestPermissionsResult still needs the stored index.
						switch (which) {
							case -2:
								Radio7358.this.permissionRequestCode = -1;
								Radio7358.this.permissionRequestType = -1;
								return;
							case -1:
								ActivityCompat.requestPermissions(Radio7358.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio7358.this.permissionRequestCode);
								return;
							default:
								Radio7358.this.permissionRequestCode = -1;
								Radio7358.this.permissionRequestType = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio7358.this.permissionRequestCode = -1;
						Radio7358.this.permissionRequestType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
			}
		} else {
			switch (code) {
				case 1:
					setAsSound(index, 1);
					break;
				case 2:
					setAsSound(index, 2);
					break;
				case 3:
					setAsSound(index, 4);
					break;
			}
			this.permissionRequestCode = -1;
			this.permissionRequestType = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMilliseconds. The outcome comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
	 * which makes PlaylistManagerReceiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.action.LOAD",
				null, this, Radio7358_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
				"Radio7358_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/** Drops the finished lookup and its pending item (used by the track-info helpers). */
	void clearTrackInfoDisplay() {
		this.pendingTask = null;
		this.pendingTrackItem = null;
	}

	/** The info dialog opens scrolled to the top. */
	void bindTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/** The info dialog is what onSaveInstanceState keeps as showing. */
	void saveTrackInfoState() {
		this.showingTrackInfo = true;
	}

	/**
	 * Clears the pending lookup at once, then posts the dialog switch to uiHandler: remove
	 * progress dialog 3, fill the fields from item and info, reset the scroll offset, mark the
	 * info as showing and open dialog 2. Lookup listeners call this with StreamInfo.empty() when
	 * no stream data came back.
	 */
	void showTrackInfo(AudioItem item, StreamInfo info) {
		this.pendingTask = null;
		this.pendingTrackItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Radio7358.this.removeDialog(3);
					Radio7358.this.setTrackInfo(item, info);
					Radio7358.this.trackInfoScrollY = 0;
					Radio7358.this.showingTrackInfo = true;
					Radio7358.this.showDialog(2);
					Radio7358.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream info the title gets the song title after a blank line, and the status
	 * section lists online or offline (nonzero status means online), current and unique listeners,
	 * peak, maximum and bitrate on separate lines. With null or the shared empty info only the
	 * item title is used and the status section is blank, which hides it. Artist, album and year
	 * are always cleared so values from an earlier file lookup do not linger.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			this.trackInfoShoutcast = getString(info.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) +
					lineSeparator + getString(R.string.metadata_current_listeners,
					new Object[]{info.currentListeners, info.uniqueListeners}) + lineSeparator +
					getString(R.string.metadata_peak_listeners,
					new Object[]{info.peakListeners}) + lineSeparator +
					getString(R.string.metadata_max_listeners,
					new Object[]{info.maxListeners}) + lineSeparator +
					getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers dismissal by back press or an outside tap.
	 */
	private void showPermissionDialog(String requestText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(requestText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * showPlay true means the pause button is shown and play is hidden; that needs a playing
	 * service that also holds this activity's playlist, otherwise the play button shows. Views are
	 * looked up once and cached; 8 is GONE and 0 is VISIBLE.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlay = playing && isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPlay) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPlay) {
				this.pauseButton.setVisibility(0);
			} else {
				this.pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the local
	 * path the service maps it to.
	 */
	private boolean hasCachedFile(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getLocalPath(path)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml, meaning its stream status should be
	 * fetched.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(this.lastBadHtml);
	}

	/**
	 * Settings step of setting a sound, used when the app cannot write system settings: OK opens
	 * the system write-settings screen for this package with request code 50, and onActivityResult
	 * continues with requestSetSound if access was granted. Cancel or dismissal clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(int code, int index) {
		this.permissionRequestCode = code;
		this.permissionRequestType = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -2:
						Radio7358.this.permissionRequestCode = -1;
						Radio7358.this.permissionRequestType = -1;
						return;
					case -1:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
						Radio7358.this.startActivityForResult(intent, 50);
						return;
					default:
						Radio7358.this.permissionRequestCode = -1;
						Radio7358.this.permissionRequestType = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Radio7358.this.permissionRequestCode = -1;
				Radio7358.this.permissionRequestType = -1;
			}
		});
	}

	// Hands the loaded playlist to the audio service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist; with no previous service playlist the
		// new one is handed over as is.
		if (this.audioService != null && newPlaylist != null) {
			Playlist previousPlaylist = this.audioService.getPlaylist();
			if (previousPlaylist != null) {
				Playlist.prepare();
				// When the service still holds the playlist being replaced, the new one is handed
				// over without recomputing its index. Otherwise a service holding an unrelated
				// playlist is left alone, and for the same playlist the current index carries
				// over: the old index if its item still equals the service's current item, else
				// that item looked up in the new playlist by item, then by uri. Example: old index
				// 4 while the service plays item X, found at 6 in the new list, gives current
				// index 6; -1 or an out-of-range index is not applied.
				if (!previousPlaylist.matches(this.playlist)) {
					if (!previousPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int position = previousPlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(previousPlaylist.getItem(position),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new playlist takes the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast and updates its text instead of creating a new one per message; null or
	 * empty text is ignored.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", 0);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * swatchColor -1 means no toolbar swatch, so the text color comes from the toolbar theme
	 * attribute; otherwise the given color is used directly. The accent color starts as the text
	 * color and is derived from the toolbar theme when one exists. Play, pause and stop icons are
	 * tinted with SRC_IN and the title and time labels recolored; views not found are skipped.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
			this.textColor = swatchColor;
		}
		this.accentColor = this.textColor;
		int primaryTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (primaryTheme != 0) {
			this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, primaryTheme), this.textColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView nowPlayingText = (TextView)findViewById(R.id.track_title);
		if (nowPlayingText != null) {
			nowPlayingText.setTextColor(this.textColor);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.textColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in order, each ending with a long toast on failure: external storage must be
	 * "mounted", a playlist must exist, the index must be valid, the item must not be a live
	 * stream, and a ringtone (type 1) needs telephony. On success SetRingtoneService receives the
	 * item, the playlist folder and the type, and its result arrives as a RINGTONE_SET or ERROR
	 * broadcast.
	 */
	private void setAsSound(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), 1).show();
					} else if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), 1).show();
		}
	}

	private void setTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Marks the position current in the local playlist; then, when the adapter has an item there
	 * and the service exists, hands the playlist to the service (player type 3, auto-play off) and
	 * sends the play action with TRACK_INDEX. Clearing trackTitleView makes refreshPlaybackUi
	 * rewrite the title, since it sets the title only while that view is unset. If not yet bound,
	 * the same intent binds with flag 1 (BIND_AUTO_CREATE) and the connection callback refreshes
	 * the UI.
	 */
	private void playTrack(int position) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", position);
			startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				bindService(intent, this.serviceConnection, 1);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The text is stored even when the view is not found, so onSaveInstanceState and the Stopped
	 * handling still see it.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Maps sound type 1, 2 or 4 to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Starts a rebuild from resource arrays. A fresh playlist descriptor (folder path, automatic
	 * source, current shuffle mode, repeat off, id set to this class name) is published as the
	 * manager's current playlist before the EXPAND intent, which carries the resource ids of the
	 * file, title, description and type arrays and asks for saving afterwards. The result arrives
	 * as PLAYLIST_EXPANDED or ERROR; the refresh spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio7358_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio7358/radio_playlist_146358_130378_7358";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio7358_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio7358_track_files);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio7358_track_titles);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio7358_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio7358_track_types);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
				"Radio7358_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * "listIndex" saved by savePlaybackState (0 if none). Pending auto-play runs only with both
	 * playlist and service: the track starts when the service is stopped, or paused on a different
	 * playlist (&& binds before ||), and the request is cleared whether or not it played. Without
	 * a service the request stays for onServiceConnected.
	 */
	private void setupPlaylistList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,
						this, this.playlist,
						R.layout.audio_list_row_radio7358);
				this.recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int selected = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(selected);
				}
			}
			if (this.autoPlayTrack >= 0) {
				if (this.playlist != null && this.audioService != null) {
					boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
						playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
					this.autoPlayPending = false;
				}
			} else if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
				boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
					playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Preferences file shared under a fixed name, holding "PLAYLIST_MODE" and "REPEAT_MODE" as
	 * enum names.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Priority: the local playlist's mode, then the service's, then SEQUENTIAL when neither gives
	 * one.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
		}
		if (shuffleMode == null) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to both the local and the service playlist, then persists the enum name
	 * with a synchronous commit; the toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, but the service receives the mode through setRepeatMode
	 * instead of a field on its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Saves the first fully visible row to this activity's own preferences, using 0 when the
	 * layout manager reports -1 (no row fully visible), plus the playlist's player state and
	 * current index when a playlist exists. Nothing is saved before the layout manager is created.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int selected = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selected == -1) {
				selected = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", selected);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate for most UI updates: true only when the service's playlist is the same playlist as the
	 * list's. Service broadcasts are ignored while it is false.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private void stopTimeBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(0);
		}
	}

	/**
	 * Determine whether the app can write system settings.
	 *
	 * @return Returns true if the app can write system settings
	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier versions grant this permission at
		// install, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Phone type 0 is PHONE_TYPE_NONE; a null TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != 0;
	}

	/**
	 * Replaces the refresh menu item with the progress layout; before the menu exists the request
	 * is remembered and onCreateOptionsMenu applies it.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Restores the plain refresh item and drops any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Runs only when the service plays this playlist. The title is written only while
	 * trackTitleView is unset, as after playTrack and onStop. A position of -1 shows "0:00". While
	 * playing, progressRunnable is scheduled in 1000 ms to keep the time moving, and the buttons
	 * follow the service's playing flag.
	 */
	private void refreshPlaybackUi() {
		if (this.audioService != null && isPlayingPlaylist()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int pos = this.audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.postDelayed(this.progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Polls the service once a second: copies the position to the seek bar and time label, and
	 * reposts itself through whichever view exists only while the service is playing, so the loop
	 * ends when playback stops or pauses. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The manager reads the playlist from its static current-playlist slot, so the slot is filled
	 * before the SAVE intent starts.
	 */
	private void savePlaylistState() {
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.action.SAVE",
				null, this, Radio7358_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME",
				"Radio7358_playlist.json");
		Radio7358_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	private void startTimeBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Negative positions are ignored; any other tap plays the tapped row.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the playlist position, which
	 * onContextItemSelected reads back. Track info (group 6) needs a non-null item, ringtone (1)
	 * also needs telephony, and notification (2), alarm (3) and share (4) follow their allow
	 * flags. An invalid position or no playlist adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.allowRingtone && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.allowNotificationSound) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.allowAlarmSound) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.allowShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio7358_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. When
	 * access is now granted and a request is still pending, the flow continues with the storage
	 * step; otherwise the request is dropped. Every code is still passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionRequestType != -1) {
					requestSetSound(this.permissionRequestCode, this.permissionRequestType);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts its current index (0 without a playlist).
	 * Previous and next go through the service only when it plays this playlist; otherwise they
	 * only move the local current index and redraw the rows, and with no playlist a toast reports
	 * it. Shuffle toggles between SEQUENTIAL and SHUFFLE.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(),
							null, this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(),
							null, this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast; a
				// null playlist counts as OFF, so the first press gives ONE_TRACK.
				switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						return;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position and the group id the action; id -1 goes straight to
		// super.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info: the item is stored and progress dialog 3 shown, whose onPrepareDialog
		// launches the lookup.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Sound groups 1 to 3 check write-settings access first: with it they go to the
			// storage step, without it to the settings screen, each remembering the group and the
			// position.
			case 1:
				if (this.allowRingtone) {
					if (canWriteSettings()) {
						requestSetSound(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if (this.allowNotificationSound) {
					if (canWriteSettings()) {
						requestSetSound(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if (this.allowAlarmSound) {
					if (canWriteSettings()) {
						requestSetSound(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			// Share builds its text from the item; an empty text falls back to the same sentence
			// with the app name.
			case 4:
				if (this.allowShare) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, new Object[]{AppResources.getAppName(this, this.themeColor)});
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download and play: a play intent for this track (index, player type 3, playlist id,
			// manager prefix and title when present), plus a pending intent that reloads the
			// playlist JSON, is wrapped in a PendingIntent for the cache service to fire after
			// downloading. Without a bound cache service a DOWNLOAD intent with AUTOPLAY true
			// carries it. Only downloadable, non-live items qualify; a null PendingIntent gives a
			// toast.
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					Intent intent;
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// Equal intents with the same code would otherwise resolve to one shared
						// PendingIntent.
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						intent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", id);
						intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio7358_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Radio7358_PlaylistManager.createLoadIntent(this, "Radio7358_playlist.json");
						intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (playIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true, playIntent);
							} else {
								intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			// Download only: same item checks, with AUTOPLAY false when sent as an intent.
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					Intent intent;
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; there is no intent fallback.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups play the position.
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the position is the current track of the playlist the
			// service is playing.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			// Resets progress to 0: for the current track the service is reset as well; for other
			// tracks only the cache service's progress is zeroed, and only when it is bound. Rows
			// are redrawn only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean updated = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoPlay(false);
						this.audioService.reset();
						if (this.audioCacheService != null) {
							this.audioCacheService.updateProgress(this.playlist.getItemUri(id), 0);
						}
						updated = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.updateProgress(this.playlist.getItemUri(id), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, directly or through a DELETE intent.
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						Intent intent;
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", audioItem.uri);
							startService(intent);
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
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: controls are inflated and wired first, the list exists before any
		// playlist is shown, and saved state is restored before deciding how the playlist is
		// loaded.
		boolean restoringTrackInfo;
		Intent intent;
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio7358_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id; a failed inflate
			// hides the stub.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(8);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = AppResources.getThemeId(this);
		}
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a lookup was in progress, which counts as track info
			// being restored.
			if (this.pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		intent = getIntent();
		if (intent != null) {
			if (savedInstanceState == null) {
				this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// While the manager is already loading, no second request is sent; expandability is
		// recomputed only on a fresh start because saved state restored it, and the spinner
		// reappears if an expand is running.
		if (!Radio7358_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio7358_track_types, R.array.Radio7358_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Normally a saved playlist up to 86400000 ms (one day) old is accepted; while
				// track info is showing or being restored, 0 is passed as the maximum age.
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built straight from the resource arrays and shown
				// at once, without the manager service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio7358/radio_playlist_146358_130378_7358";
				expander = expander.fromResources(this, R.array.Radio7358_track_files,
						R.array.Radio7358_track_titles, R.array.Radio7358_track_descriptions,
						R.array.Radio7358_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				this.playlist = expander.build();
				setupPlaylistList();
			}
		} else {
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio7358_track_types, R.array.Radio7358_track_files);
			}
			if (Radio7358_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
		setVolumeControlStream(3);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track-info dialog; its body is kept in trackInfoView for onPrepareDialog
		// and onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3 is an
		// indeterminate progress dialog whose cancel stops a running lookup.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
						setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Radio7358.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio7358.this.showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// The dialog is removed only when a task was running; otherwise cancelling
						// just closes it.
						if (Radio7358.this.pendingTask != null) {
							Radio7358.this.pendingTask.cancel(true);
							Radio7358.this.pendingTask = null;
							Radio7358.this.pendingTrackItem = null;
							Radio7358.this.removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is forced to an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) or removed. The
	 * refresh item is kept only when needRefreshAction holds, and a spinner requested earlier is
	 * applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem item;
		if (this.showShareAction) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled with interruption and the pending item dropped before the
		// service reference is cleared.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Refresh saves scroll and playback state before rebuilding. The shuffle items leave
		// handled false, so super also receives them.
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 1).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text, skipping empty text and
				// R.string.no_track, and appends the current item's uri for remote items;
				// otherwise the local playlist's current item is described, and an empty result
				// falls back to the app name.
				String title = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, new Object[]{nowPlaying});
					}
					AudioItem item = this.audioService.getCurrentItem();
					if (item != null && item.isRemote()) {
						if (title.length() > 0) {
							title = title + " ";
						}
						title = title + item.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					title = buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, new Object[]{AppResources.getAppName(this, this.themeColor)});
				}
				Intent theIntent = new Intent("android.intent.action.SEND");
				theIntent.setType("text/plain");
				theIntent.putExtra("android.intent.extra.TEXT", title);
				startActivity(theIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback state are saved on every pause.
		savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2: each section (artist, album, year, status, description) shows heading, divider
		// and text only when its field is non-empty, and the title falls back to
		// R.string.track_has_no_title. Dialog 3: preparing it starts the lookup for
		// pendingTrackItem.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				View heading;
				View line;
				TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				boolean isBlank1 = this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0;
				if (isBlank1) {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (text != null) {
						text.setVisibility(8);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(0);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				boolean isBlank2 = this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0;
				if (isBlank2) {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (text != null) {
						text.setVisibility(8);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(0);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				boolean isBlank3 = this.trackInfoYear == null || this.trackInfoYear.length() <= 0;
				if (isBlank3) {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (text != null) {
						text.setVisibility(8);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(0);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				boolean isBlank4 = this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0;
				if (isBlank4) {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (text != null) {
						text.setVisibility(8);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(0);
					}
					if (line != null) {
						line.setVisibility(0);
					}
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(0);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				boolean isBlank5 = this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0;
				if (isBlank5) {
					if (heading != null) {
						heading.setVisibility(8);
					}
					if (line != null) {
						line.setVisibility(8);
					}
					if (text != null) {
						text.setVisibility(8);
					}
					return;
				}
				if (heading != null) {
					heading.setVisibility(0);
				}
				if (line != null) {
					line.setVisibility(0);
				}
				if (text != null) {
					text.setText(this.trackInfoDescription);
					text.setVisibility(0);
					// The scroll is posted so it runs after the dialog lays out, restoring
					// trackInfoScrollY; because the description section comes last, an empty
					// description returns before this.
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Radio7358.this.trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			// Live streams get a stream status fetch unless the uri equals lastBadHtml, in which
			// case the info shows with empty stream data. Other items are read through
			// AssetInfoTask for assets and RemoteInfoTask otherwise, both reporting to
			// trackInfoListener. With no pending item the progress dialog is only removed.
			AudioItem item = this.pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						this.pendingTrackItem = item;
						StreamInfoTask.FetchListener streamInfoListener = new StreamInfoTask.FetchListener() {
							@Override
							public final void onError(String htmlString, int code) {
								// Any other error code shows the item with empty stream info.
								if (code != -3 && code != -1) {
									Radio7358.this.showTrackInfo(item, StreamInfo.empty());
								} else {
									// For codes -3 and -1 (no status page) the url is stored
									// in lastBadHtml and dialog 3 is shown again. This re-enters
									// this method with the new value.
									Radio7358.this.lastBadHtml = htmlString;
									Radio7358.this.showDialog(3);
								}
							}

							@Override
							public final void onStreamInfo(StreamInfo streamInfo) {
								Radio7358.this.showTrackInfo(item, streamInfo);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						this.pendingTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.pendingTrackItem = item;
				TrackInfoListener trackInfoListener = new TrackInfoListener() {
					@Override
					public final void onTrackInfo(TrackInfo info) {
						// Nothing read (null) shows the item's own title and description.
						if (info == null) {
							Radio7358.this.showTrackInfo(item, StreamInfo.empty());
							return;
						}
						// A result fills title, album, artist and year from the file info, blanks
						// the status section and keeps the item's own description.
						pendingTask = null;
						pendingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									Radio7358.this.removeDialog(3);
									Radio7358.this.trackInfoTitle = info.title;
									Radio7358.this.trackInfoAlbum = info.album;
									Radio7358.this.trackInfoArtist = info.artist;
									Radio7358.this.trackInfoYear = info.year;
									Radio7358.this.trackInfoShoutcast = "";
									Radio7358.this.trackInfoDescription = item.description;
									Radio7358.this.trackInfoScrollY = 0;
									Radio7358.this.showingTrackInfo = true;
									Radio7358.this.showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					this.pendingTask = assetInfoTask;
					try {
						String fileName = item.uri;
						String assetFolder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String assetFilePath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
						return;
					} catch (IOException iox) {
						// If the asset cannot be opened, the info dialog shows the item's own
						// title and description.
						iox.printStackTrace();
						this.pendingTask = null;
						this.pendingTrackItem = null;
						if (this.uiHandler != null) {
							this.uiHandler.post(new Runnable() {
								@Override
								public final void run() {
									Radio7358.this.removeDialog(3);
									Radio7358.this.setTrackInfo(item, null);
									Radio7358.this.trackInfoScrollY = 0;
									Radio7358.this.showingTrackInfo = true;
									Radio7358.this.showDialog(2);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
				this.pendingTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{item.uri});
				return;
			}
			if (this.uiHandler != null) {
				this.uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						Radio7358.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4 for the index stored in
		// permissionRequestType. grantResults[0] of 0 means granted, and an empty result array
		// does nothing. The pending fields are cleared afterwards for every code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(this.permissionRequestType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(this.permissionRequestType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					setAsSound(this.permissionRequestType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionRequestType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: status EXPANDED triggers a new expand, SAVED a
		// load accepting up to one day old, and other statuses change nothing.
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio7358_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause clears it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The dialog's live scroll offset is written only while it shows; otherwise
		// "TrackInfoScrollY" is absent and restoring reads 0.
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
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
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 3 unless a bind is done or pending.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app146358.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
			bindService(intent, this.serviceConnection, 1);
		}
		// Each local receiver is registered only when its field is null, which onStop restores
		// after unregistering.
		if (this.audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Does nothing until audioService is known and holds this playlist.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving, then stops the cache
		// pass, unbinds and unregisters.
		if (this.playlistExpandable && !Radio7358_PlaylistManager.isSaving(this)) {
			savePlaylistState();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// The cached title and seek bar views are dropped so they are looked up again, which also
		// makes refreshPlaybackUi rewrite the title on return.
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls background unchanged; the text color is passed on,
		// where -1 again means the theme's color.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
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
	 * Receives the manager's results. For loaded and expanded playlists, whether the service gets
	 * the new playlist is decided before the field is replaced: the service has none, or holds the
	 * same one as the old playlist. Repeat and shuffle modes carry over from the old playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded: sync the service, rebuild the list, save, hand over if decided, refresh the
			// controls and blink if paused.
			if ("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playWhenLoaded = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio7358_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistList();
					savePlaylistState();
					if (playWhenLoaded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is expanded from resources instead.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded: the same hand-over without saving or refreshing the controls, and the
				// spinner is hidden even when no playlist came back.
				boolean playWhenExpanded = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio7358_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistList();
					if (playWhenExpanded) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if (!"com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
					"com.mivorio.dev130378.app146358.Radio7358.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs action, hiding the spinner; PlaylistStatus.valueOf
				// throws for a name that is not one of its constants.
				String status = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							hideRefreshAction();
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
	 * Updates the controls from the service's broadcasts, ignoring all of them unless the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button and zero time; Stopped resets the bar and
				// blanks the title unless it is R.string.no_track; Playing refreshes; Paused shows
				// play and starts blinking. Every state change redraws the rows, and valueOf
				// throws for a null or unknown state name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar moves only when it has been found; the time label updates either
				// way.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
			} else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
				// Empty text shows R.string.no_track; while the service is stopped and a real
				// title shows, the title is blanked instead.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
				// Error broadcasts show their message in the title line.
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with files on disk and with playback in the
	 * background, returning Boolean true when any record changed so onPostExecute redraws the
	 * rows. The activity field must be set before execute, and each loop checks isCancelled
	 * between items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio7358 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.audioCacheService != null) {
				// isWifi holds NetworkState.isAvailable() and isOnline holds
				// NetworkState.isWifiConnected(); the first decides whether downloaded flags are
				// kept, the second whether queued downloads start.
				boolean isWifi = NetworkState.isAvailable();
				boolean isOnline = NetworkState.isWifiConnected();
				if (this.activity.audioService != null) {
					// The item the service plays counts only when the service holds this playlist;
					// otherwise AudioItem.empty() is compared.
					boolean forCurrentTrack = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem item = forCurrentTrack ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean matched = audioItem.matches(item);
							if (this.activity.audioCacheService.isTracked(url)) {
								CacheItem ci = this.activity.audioCacheService.getCacheItem(url);
								// A downloaded flag is dropped unless isWifi holds and the file
								// exists; a DOWNLOADED state without the flag gets the flag when
								// both hold, or is reset to NONE.
								if (ci.downloaded) {
									if (!(isWifi && this.activity.hasCachedFile(url))) {
										this.activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifi && this.activity.hasCachedFile(url)) {
										this.activity.audioCacheService.setDownloaded(url, true);
									} else {
										this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = ci.state;
								// QUEUED items start downloading when isOnline holds and they are
								// downloadable and not live; PLAYING or STREAMING records not
								// belonging to the current track become STOPPED.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.audioCacheService.startDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!forCurrentTrack || !matched)) {
									this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged in any other state.
							if (forCurrentTrack && matched) {
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.updateStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded-flag reconciliation runs.
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (this.activity.audioCacheService.isTracked(url)) {
								CacheItem ci = this.activity.audioCacheService.getCacheItem(url);
								if (ci.downloaded) {
									if (isWifi && this.activity.hasCachedFile(url)) {
										continue;
									}
									this.activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isWifi && this.activity.hasCachedFile(url)) {
										this.activity.audioCacheService.setDownloaded(url, true);
									} else {
										this.activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService audioCacheService = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// Redraws only when the task was not cancelled, something changed and the list exists.
			if (!isCancelled() && updated.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
