/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending play, pause, stop,
 * previous and next intents to a bound AudioService. Loading, expanding and saving the playlist
 * run in Radio7355_PlaylistManager; PlaylistManagerReceiver picks up its local broadcasts,
 * installs the resulting list, reconciles it with the service and redraws the list. Playback state
 * reaches the controls through AudioServiceReceiver broadcasts and a one-second progressUpdater
 * loop. A per-track context menu opens a track-info lookup: dialog 3 shows progress, then dialog 2
 * shows the result. The same menu can set a track as ringtone, notification or alarm after a
 * permission flow, or share it. onStart binds the service and registers receivers, and onStop
 * undoes both; the info-dialog state survives recreation through onSaveInstanceState and onCreate.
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

public class Radio7355 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppResources.getThemeId, and the share
	 * fallback text passes it to getAppName.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Replaced by applyTheme, either with the swatch color or with the toolbar theme's text color,
	 * before it tints the controls.
	 */
	private int textColor = -536870913;
	/**
	 * applyTheme derives this from textColor through the toolbar theme's accent, starting from
	 * textColor itself.
	 */
	private int accentColor = -536870913;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Null until serviceConnection connects and again after onDestroy, so every use is guarded by
	 * a null check or isPlaylistActive.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheServiceConnection; while it is null, the download and delete actions fall back
	 * to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * serviceBound becomes true only in onServiceConnected; serviceStarting is set just before
	 * bindService, so onStart does not bind a second time while a connection is pending. onStop
	 * resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;
	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
	 */
	private CacheSyncTask cacheTask;
	private boolean retainedInstance;
	/**
	 * True while dialog 2 is open; the OK button and cancel listener clear it. It is saved in the
	 * bundle and decides whether onCreate reloads with a zero max age.
	 */
	boolean showingTrackInfo;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; set when the playlist comes
	 * from resources that the manager can expand.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;
	/**
	 * The item whose info is being looked up; saved as a parcelable so a rotation during the
	 * lookup restarts it.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * URL of a stream whose lookup failed with code -3 or -1; isNewHtml rejects it, so the next
	 * request for that stream skips the network. Volatile so a write made in a callback is seen by
	 * other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Text shown by dialog 2; filled by loadTrackInfo or onTrackInfo, and saved and restored with
	 * the instance state.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and re-applied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Last text passed to setTrackTitle; it is saved across recreation and compared with
	 * R.string.no_track before the title is blanked.
	 */
	private String statusText;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private PlaylistLoadTask playlistTask;
	private PlayerType playbackType = PlayerType.STREAM;

	private ImageButton playButton, pauseButton, stopButton;
	private MenuItem refreshItem;
	/**
	 * Set when startRefreshProgress runs before the menu exists; onCreateOptionsMenu then starts
	 * the spinner once refreshItem is found.
	 */
	private boolean progressWhenReady;

	/**
	 * These flags gate both the context-menu entries and their handlers; ringtone, notification
	 * and alarm start disabled, and share starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Builds the share line for one item as "title (album, artist, year)", leaving out empty
	 * parts. Remote items get their URI appended, and an item with no title falls back to its URI.
	 * The result always goes through R.string.listening_to.
	 */
	private String describeTrack(final AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if ( (title != null) && (title.length() > 0) ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// Parentheses are added only when at least one detail exists. Example: album
				// empty, artist "Band", year "1999" gives "Song (Band, 1999)".
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else {
						if (haveYear) {
							title += year;
						}
					}
					title += ")";
				}
				// Remote items get a space and their URI, so the shared text carries a playable
				// link.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				trackInfo = title;
			} else {
				String uri = item.uri;
				if ( (uri != null) && (uri.length() > 0) ) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * type 1, 2 or 3 selects ringtone, notification or alarm, and trackNumber is the playlist
	 * index. Both are parked in the pending fields so a permission answer that arrives later can
	 * resume the request. With storage permission already held, it applies the sound at once and
	 * clears the pending state.
	 */
	private void setSoundWithPermission(final int type, final int trackNumber) {
		pendingPermissionCode = type;
		pendingMediaType = trackNumber;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system suggests a rationale, the dialog is shown first; OK asks for the
			// permission with the type as request code, and Cancel, another button or dismissal
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
				                     new DialogInterface.OnClickListener() {
										 @Override
										 public void onClick(final DialogInterface dialog,
										                     final int which) {
											 switch (which) {
												 case DialogInterface.BUTTON_POSITIVE:
													 ActivityCompat.requestPermissions(Radio7355.this,
													                             new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													                             pendingPermissionCode);
													 break;
												 case DialogInterface.BUTTON_NEGATIVE:
													 pendingPermissionCode = -1;
													 pendingMediaType = -1;
													 break;
												 default:
													 pendingPermissionCode = -1;
													 pendingMediaType = -1;
													 break;
											 }
										 }
									 },
				                     new DialogInterface.OnCancelListener() {
										 @Override
										 public void onCancel(final DialogInterface dialog) {
											 pendingPermissionCode = -1;
											 pendingMediaType = -1;
										 }
									 });
			} else {
				// The request code is the sound type, which onRequestPermissionsResult switches on
				// to call setAsSound with pendingMediaType.
				ActivityCompat.requestPermissions(this,
				                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                            type);
			}
		} else {
			switch (type) {
				case 1:
					setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after use so that a later onActivityResult does not replay this request.
			pendingPermissionCode = -1;
			pendingMediaType = -1;
		}
	}

	/**
	 * Asks the manager service to load Radio7355_playlist.json, passing maxAgeMillis along; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.action.LOAD", null, Radio7355.this,
		                           Radio7355_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7355_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called from the stream-info callbacks. It drops the task and pending item at once, then
	 * posts to the handler the UI work: close dialog 3, fill the track fields and open dialog 2.
	 * Nothing is shown if handler is null.
	 */
	void loadTrackInfo(final AudioItem item, final StreamInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					// A null result, or the exact StreamInfo.empty() instance passed on a skipped
					// or failed lookup, shows only the playlist item's own title and description.
					if ( (info == null) || (info == StreamInfo.empty()) ) {
						trackDescription = item.description;
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");
						trackDescription = item.description;
						String streamText = info.getSongTitle();
						// The stream's song title goes under the item title after a blank line.
						// Example: "Station" and "Tune" give "Station", an empty line, then
						// "Tune".
						if (streamText.length() > 0) {
							trackTitle = item.title + nl + nl + streamText;
						} else {
							trackTitle = item.title;
						}
						String statusStr = "";
						// Any non-zero status counts as online; the five lines below become the
						// trackShoutcast section of dialog 2.
						if (info.status != 0) {
							statusStr = getString(R.string.metadata_status_online);
						} else {
							statusStr = getString(R.string.metadata_status_offline);
						}
						String listeners = getString(R.string.metadata_current_listeners,
						                             info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners,
						                                 info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners,
						                                info.maxListeners);
						String bitrateStr = getString(R.string.metadata_bitrate,
						                              info.bitrate);
						trackShoutcast = statusStr +
						     nl + listeners +
						     nl + peakListeners +
						     nl + maxListeners +
						     nl + bitrateStr;
					}
					// Fresh info opens at the top rather than at a scroll position kept from an
					// earlier track.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/** Drops the finished lookup and its pending item (used by the track-info helpers). */
	void cancelTrackInfoLoad() {
		infoTask = null;
		pendingItem = null;
	}

	/** The info dialog opens scrolled to the top. */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/** Closes the "getting track info" dialog 3. */
	void hideTrackInfoProgress() {
		removeDialog(3);
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
	 * be another instance. It then persists the mode under PLAYLIST_MODE and shows the toast only
	 * when text is given; the options menu passes null to stay silent.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode newMode, final String toastText) {

		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}

		Playlist svcList = null;
		if (audioService != null) {
			svcList = audioService.getPlaylist();
		}
		if (svcList != null) {
			svcList.shuffleMode = newMode;
		}

		// prefs() is a named file shared under the AudioActivity name, separate from
		// getPreferences used for the list scroll position.
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so the mode is on disk before the method returns.
				editor.commit();
			}
		}

		if ( (toastText != null) && (toastText.length() > 0) ) {
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service is told through setRepeatMode rather than
	 * by changing its playlist's field; the mode is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastText) {

		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = prefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if ( (toastText != null) && (toastText.length() > 0) ) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back-press and outside taps.
	 */
	private void showPermissionDialog(final String message,
	                                  final DialogInterface.OnClickListener listener,
	                                  final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when isPlaying is true and the service is playing this
	 * activity's playlist; otherwise the play button shows. Button lookups are cached in the
	 * fields.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean refreshUi = isPlaying && isPlaylistActive();
		boolean isRefreshing = refreshUi;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isRefreshing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isRefreshing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; only the single most recent failing
	 * URL is remembered, and null gives false.
	 */
	private boolean isNewHtml(final String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Used when WRITE_SETTINGS is not granted: OK opens the system screen for this package with
	 * request code 50, and onActivityResult then resumes through setSoundWithPermission if the
	 * grant was made.
	 */
	private void requestSettingsPermission(final int type, final int trackNumber) {
		pendingPermissionCode = type;
		pendingMediaType = trackNumber;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		                     new DialogInterface.OnClickListener() {
								 @Override
								 public void onClick(final DialogInterface dialog,
								                     final int which) {
									 switch (which) {
										 case DialogInterface.BUTTON_POSITIVE:
											 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
											 intent.setData(Uri.parse("package:com.mivorio.dev130378.app146358"));
											 startActivityForResult(intent, 50);
											 break;
										 case DialogInterface.BUTTON_NEGATIVE:
											 pendingPermissionCode = -1;
											 pendingMediaType = -1;
											 break;
										 default:
											 pendingPermissionCode = -1;
											 pendingMediaType = -1;
											 break;
									 }
								 }
							 },
		                     new DialogInterface.OnCancelListener() {
								 @Override
								 public void onCancel(final DialogInterface dialog) {
									 pendingPermissionCode = -1;
									 pendingMediaType = -1;
								 }
							 });
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the visible one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private void showToast(final String msg) {
		if ( (msg != null) && (msg.length() > 0) ) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no swatch color. textColor then comes from the toolbar theme, or keeps its old
	 * value when that theme attribute does not resolve. The accent color is derived from it, and
	 * the play, pause and stop icons plus the title and time texts are tinted with textColor.
	 */
	private void applyTheme(final int swatchTextColor) {
		if (swatchTextColor == -1) {
			// No swatch color given - use the toolbar theme's text color
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				Context toolbarThemeType = ThemeUtils.getThemedContext(this, toolbarThemeId);
				textColor = ThemeUtils.getTextColor(toolbarThemeType);
			}
		} else {
			textColor = swatchTextColor;
		}

		accentColor = textColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			Context toolbarThemeType = ThemeUtils.getThemedContext(this, toolbarThemeId);
			accentColor = ThemeUtils.getAccentColor(toolbarThemeType, textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * mediaType is a playlist index. External storage must be mounted, a playlist must exist and
	 * the index must be valid; live streams and a ringtone on a device without telephony are
	 * refused with a toast. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the sound type.
	 */
	private void setAsSound(final int mediaType, final int soundType) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			final AudioItem item;
			if (playlist != null) {
				if (playlist.isValidIndex(mediaType)) {
					item = playlist.getItem(mediaType);
				} else {
					item = null;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
				} else {
					// Without telephony a ringtone can't be set
					if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == soundType) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			// soundTypeName throws IllegalArgumentException for anything other than the three
			// RingtoneManager types, so soundType must be one of them.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view lazily and caches it; onStop does not clear this one, unlike
	 * titleView.
	 */
	private void setTimeText(final String timeText) {

		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}

		if (timeView != null) {
			timeView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist cursor, takes the item from the adapter, hands the playlist to the
	 * service and sends a play intent with TRACK_INDEX. Nothing happens without both an item and a
	 * bound service. recyclerView must already exist.
	 */
	private void playTrack(final int trackNumber) {
		// Start playing the track
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
		if ( (item != null) && (audioService != null) ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio7355.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackNumber);
			startService(playIntent);

			// Clearing titleView makes the next refreshPlaybackUi fetch the now-playing text from
			// the service, because it only sets the title when this view is null.
			titleView = null;

			// If the connection is not up yet, binding here lets onServiceConnected refresh the
			// UI; otherwise the UI is refreshed at once.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Remembers the text in statusText so it can be saved and compared, even when the title view
	 * is not yet found.
	 */
	private void setTrackTitle(final String title) {

		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private String soundTypeName(final int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist shell with the fixed path, automatic source, current shuffle mode
	 * and the class name as id. It stores the shell as the manager's current playlist before
	 * sending EXPAND with the four resource arrays and a save-after flag. The refresh spinner runs
	 * until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.action.EXPAND", null, Radio7355.this.getApplicationContext(),
		                                 Radio7355_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio7355/radio_playlist_146358_130378_7355";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio7355_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILES_RES_ID",
		                      R.array.Radio7355_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TITLES_RES_ID",
		                      R.array.Radio7355_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                      R.array.Radio7355_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                      R.array.Radio7355_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7355_playlist.json");
		expandIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * Binds the playlist to the adapter, creating the adapter on first use, and restores the
	 * scroll position saved as "listIndex". It then handles auto-play once a service exists: the
	 * requested track, or track 0 when pendingAutoPlay is set, plays only if the service is
	 * stopped, or paused on a different playlist.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio7355);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {

			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a playlist or service the auto-play request stays pending; onServiceConnected
		// picks it up later.
		if ( (playlist == null) || (audioService == null) ) {
			return;
		}

		// The request is consumed either way. Example: autoPlayTrack 2 with the service paused on
		// this same playlist plays nothing, yet autoPlayTrack becomes -1.
		if (autoPlayTrack >= 0) {
			boolean haveCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !haveCurrentList) ) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (!pendingAutoPlay) {
			return;
		} else {
			boolean haveCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !haveCurrentList) ) {
				playTrack(0);
			}
		}

		pendingAutoPlay = false;
	}

	private SharedPreferences prefs() {
		return getSharedPreferences("com.mivorio.dev130378.app146358.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Priority is the activity's playlist, then the service, then SEQUENTIAL; the local starts as
	 * null, so the first branch is always taken.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (null == shuffleMode) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with 0 when none is fully visible, plus the player state
	 * and current index. Nothing is written while layoutManager is null.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * True only when both exist and the service's playlist is the same playlist as this
	 * activity's; receivers and buttons use it to decide whether to talk to the service.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) there is no runtime check for system-settings writes, so it reports true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/** Return {@code true} if this device can make phone calls. */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so ringtone entries stay
		// available in that case.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Swaps the refresh item for a progress view; if the menu is not built yet, progressWhenReady
	 * defers this to onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * Updates the controls only while the service plays this playlist. A position of -1 shows
	 * "0:00". While playing, progressUpdater is scheduled after 1000 ms and keeps rescheduling
	 * itself.
	 */
	private void refreshPlaybackUi() {
		boolean isPlaylistActive = (audioService != null) && isPlaylistActive();
		if (isPlaylistActive) {
			if (audioService.hasCurrentTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeView != null) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
	 * sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.action.SAVE", null, Radio7355.this,
		                               Radio7355_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.FILENAME", "Radio7355_playlist.json");
		Radio7355_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Reconciles a freshly loaded list with the service. The callers have already made this list
	 * the activity's playlist, so matches compares the service's list against it. If the service
	 * holds a different playlist, the service is left untouched. Otherwise the current track is
	 * located in the loaded list and the player state is copied over before the service receives
	 * it.
	 */
	private void applyLoadedPlaylist(final Playlist loadedList) {
		if ( (audioService != null) && (loadedList != null) ) {
			Playlist svcList = audioService.getPlaylist();
			if (svcList != null) {
				Playlist.prepare();
				if (!svcList.matches(playlist)) {
					if (!svcList.isSamePlaylist(loadedList)) {
						return;
					}
					int index = svcList.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the loaded list is searched by item, then by URI.
					// Example: index 4 holds another item and the current item is found at 6, so 6
					// is used.
					if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loadedList.indexOf(item);
							if (index == -1) {
								index = loadedList.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedList.isValidIndex(index)) {
						loadedList.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the live player state so the UI shows the real
				// playing or paused state.
				loadedList.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedList);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio7355_activity_title);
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

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingMediaType != -1) {
						setSoundWithPermission(pendingPermissionCode, pendingMediaType);
					}
				} else {
					pendingPermissionCode = -1;
					pendingMediaType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * -1 means no request is waiting; otherwise it holds the sound type 1, 2 or 3.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Despite its name, this holds the playlist index of the track to set, or -1.
	 */
	private int pendingMediaType = -1;

	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio7355.this, audioService.getClass());
					int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackNumber);
					playIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio7355.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio7355.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio7355.this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio7355.this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL is treated as on, so the next tap switches to
				// SEQUENTIAL.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if ( (playlist != null) && playlist.isValidIndex(position) ) {
			AudioItem item = playlist.getItem(position);
			boolean itemHasFile = item != null;
			if (itemHasFile) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean handled = true;
		int trackNumber = menuItem.getItemId();
		if (trackNumber != RecyclerView.NO_POSITION) {
			int groupId = menuItem.getGroupId();
			Intent shareIntent;
			switch (groupId) {
				case 14:
				case 15:
					playTrack(trackNumber);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					boolean isCurrentPlaylist = (audioService != null) &&
							(playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only when this row is the service's current track in this
					// same playlist; other rows are ignored.
					if (isCurrentPlaylist && playlist.isCurrentIndex(trackNumber)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio7355.this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					isCurrentPlaylist = (audioService != null) &&
							(playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
					if (isCurrentPlaylist && playlist.isCurrentIndex(trackNumber)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio7355.this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Resets the saved progress of a track to 0. The current track is also reset in
				// the service, other tracks only in the cache, and rows redraw only if something
				// was reset.
				case 18:
					if ( (audioService != null) && (playlist != null) ) {
						boolean progressReset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();

							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getItemUri(trackNumber), 0);
							}
							progressReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getItemUri(trackNumber), 0);
							progressReset = true;
						}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Parks the item and opens progress dialog 3; onPrepareDialog starts the actual
				// lookup.
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackNumber);
						if (item != null) {
							item.type.isLiveStream();
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				// Downloads without playing, directly through the bound cache service or by
				// starting AudioCacheService with AUTOPLAY false.
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackNumber);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Downloads and then plays. It builds a PendingIntent asking AudioService to play
				// this track of this playlist, carrying a nested PendingIntent that reloads the
				// playlist file, and gives it to the cache service to fire after the download.
				case 11:
					if (playlist == null) {
						break;
					}
					AudioItem playItem = playlist.getItem(trackNumber);
					if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) {
						break;
					}
					// Fresh request codes keep the two PendingIntents distinct, so neither
					// replaces the other or an earlier one.
					int downloadRequestId = RequestCodes.next();
					String itemTitle = playItem.title;
					Intent playSetIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.PLAY", null, this, AudioService.class);
					playSetIntent.putExtra("com.mivorio.dev130378.app146358.extra.TRACK_INDEX", trackNumber);
					playSetIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						playSetIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_ID", playlist.id);
					}
					playSetIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_MANAGER_PREFIX", Radio7355_PlaylistManager.getPrefsName());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						playSetIntent.putExtra("com.mivorio.dev130378.app146358.extra.TITLE", itemTitle);
					}
					Intent loadPlaylistIntent = Radio7355_PlaylistManager.createLoadIntent(this, "Radio7355_playlist.json");
					playSetIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(),
																											   loadPlaylistIntent, 0));
					PendingIntent playListIntent = PendingIntent.getService(this, downloadRequestId, playSetIntent, 0);
					if (playListIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					if (audioCacheService != null) {
						audioCacheService.download(playItem.uri, false, true, playListIntent);
					} else {
						Intent downloadIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", playItem.uri);
						downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.mivorio.dev130378.app146358.extra.AUTOPLAY_INTENT", playListIntent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Cancelling needs the bound cache service; without it the tap does nothing.
				case 13:
					if ( (playlist != null) && (audioCacheService != null) ) {
						AudioItem item = playlist.getItem(trackNumber);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackNumber);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev130378.app146358.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev130378.app146358.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Setting a sound needs two grants in order: system-settings write access first,
				// then storage permission inside setSoundWithPermission.
				case 1:
					if (this.ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, trackNumber);
						} else {
							requestSettingsPermission(1, trackNumber);
						}
					}
					break;
				case 2:
					if (this.notificationAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, trackNumber);
						} else {
							requestSettingsPermission(2, trackNumber);
						}
					}
					break;
				case 3:
					if (this.alarmAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, trackNumber);
						} else {
							requestSettingsPermission(3, trackNumber);
						}
					}
					break;
				// Shares describeTrack's text as plain text; a missing playlist or item only shows
				// an error toast.
				case 4:
					if (this.shareAllowed) {
						shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackNumber);
							if (item != null) {
								String shareText = describeTrack(item);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio7355_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own root id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		if (themeColor == -1) {
			themeColor = AppResources.getThemeId(this);
		}

		boolean startInfoTask = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// The lookup must be resumed if the dialog was open or a lookup was running when the
			// state was saved.
			startInfoTask = showingTrackInfo || (pendingItem != null);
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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so a rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		if (!Radio7355_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
			                                R.array.Radio7355_track_types,
			                                R.array.Radio7355_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAgeMillis = 0L;
				// 86400000 ms is 24 hours; 0 is passed instead while restoring the info dialog.
				if (!showingTrackInfo && !startInfoTask) {
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable resources are turned into a playlist right here, so the list can
				// show without waiting for a broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio7355/radio_playlist_146358_130378_7355";
				expander = expander.fromResources(this,
				                      R.array.Radio7355_track_files,
				                      R.array.Radio7355_track_titles,
				                      R.array.Radio7355_track_descriptions,
				                      R.array.Radio7355_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
				                                R.array.Radio7355_track_types,
				                                R.array.Radio7355_track_files);
				refreshNeeded = playlistExpandable;
			}
			// A restarted activity reattaches to an expansion still running, so the spinner shows
			// until its broadcast arrives.
			if (Radio7355_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Make hardware volume keys control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout topLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, topLayout);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation is recorded once at creation.
			displayRotation = display.getRotation();
		}

		// -1 applies the toolbar theme's text color until onToolbarSwatchReady supplies a swatch
		// color.
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			case 2:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, topLayout);
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio7355.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				String shareText = "";
				// Share text prefers the service's now-playing text unless it is the no_track
				// placeholder, adding the URI for remote items; otherwise it uses the playlist's
				// current item, and finally the app name.
				if ( (audioService != null) && audioService.hasCurrentTrack() ) {
					String title = audioService.getNowPlayingText();
					if ( (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)) ) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ( (currentItem != null) && currentItem.isRemote() ) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = describeTrack(currentItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog d) {
		super.onPrepareDialog(id, d);

		if (id == 2) {

			if (showingTrackInfo && (trackInfoView != null) ) {
				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					String title = trackTitle;
					// A missing title shows the no-title string instead of an empty line.
					if ( (title == null) || (title.length() == 0) ) {
						title = getString(R.string.track_has_no_title);
					}
					view.setText(title);
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( (trackArtist != null) && (trackArtist.length() > 0) ) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( (trackAlbum != null) && (trackAlbum.length() > 0) ) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( (trackYear != null) && (trackYear.length() > 0) ) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( (trackShoutcast != null) && (trackShoutcast.length() > 0) ) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( (trackDescription != null) && (trackDescription.length() > 0) ) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackDescription);
						view.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling earlier would have no content height to move within.
						final ScrollView svw = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (svw != null) {
							svw.post(new Runnable() {
								public void run() {
									svw.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}

		} else if (id == 3) {

			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams use StreamInfoTask; a stream URL that failed before goes straight
				// to loadTrackInfo with the empty info.
				if (item.type.isLiveStream()) {
					boolean updateHtml = isNewHtml(item.uri);
					if (!updateHtml) {
						loadTrackInfo(item, StreamInfo.empty());
					} else {
						pendingItem = item;
						StreamInfoTask.FetchListener task = new StreamInfoTask.FetchListener() {
							@Override
							public void onStreamInfo(final StreamInfo feedInfo) {
								loadTrackInfo(item, feedInfo);
							}

							@Override
							public void onError(final String url, final int code) {
								// Codes -3 and -1 keep the url, so that stream is not asked again.
								if (code == -3 || code == -1)
									lastBadHtml = url;
								loadTrackInfo(item, StreamInfo.empty());
							}

							public void statusUpdate(final int status) {
							}

							// Each call closes dialog 3, clears the pending item and task, and
							// returns false, so it works as a cleanup hook rather than a cancel
							// flag.
							public boolean isCancelled() {
								boolean cancelled = false;
								removeDialog(3);
								pendingItem = null;
								infoTask = null;
								return cancelled;
							}

							public int getRssRequestCode() {
								return 0;
							}

							public Handler getHandler() {
								return handler;
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(task);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				} else {
					pendingItem = item;
					// Non-stream items are read for embedded tags: assets through AssetInfoTask,
					// anything else through RemoteInfoTask.
					TrackInfoListener task = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							// A null result means no tags could be read; the progress state is
							// cleared and a toast names the track.
							if (info == null) {
								removeDialog(3);
								pendingItem = null;
								infoTask = null;
								showToast(getString(R.string.error_unable_to_get_track_info, item.title));
								return;
							}
							// Called for its cleanup side effect, which closes dialog 3 before
							// dialog 2 opens.
							isCancelled();
							showingTrackInfo = true;
							trackTitle = info.title;
							trackAlbum = info.album;
							trackArtist = info.artist;
							trackYear = info.year;
							trackShoutcast = "";
							trackDescription = info.description;
							trackInfoScrollY = 0;
							showDialog(2);
						}

						public void statusUpdate(final int status) {
						}

						public boolean isCancelled() {
							boolean cancelled = false;
							removeDialog(3);
							pendingItem = null;
							infoTask = null;
							return cancelled;
						}

						public Handler getHandler() {
							return handler;
						}
					};
					if (item.isAsset()) {
						infoTask = new AssetInfoTask(task);
						try {
							String trackName = item.uri;
							String trackPath = playlist != null ? playlist.folder : null;
							String filePath;
							// The asset path is folder/uri when the playlist has a folder, e.g.
							// "tracks" and "a.mp3" give "tracks/a.mp3", else the bare uri.
							if (trackPath != null && !"".equals(trackPath)) {
								filePath = trackPath + "/" + trackName;
							} else {
								filePath = trackName;
							}
							// openFd throws an IOException when the asset cannot be opened, for
							// example when it is missing; the catch turns that into a toast.
							AssetFileDescriptor fd = getAssets().openFd(filePath);
							((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showToast(getString(R.string.error_unable_to_get_track_info, item.title));
									}
								});
							}
						}
					} else {
						infoTask = new RemoteInfoTask(task);
						((RemoteInfoTask) infoTask).execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// Without a parked item, for example after a restore that lost it, there is
				// nothing to look up and only an error toast is shown.
				handler.post(new Runnable() {
					public void run() {
						showToast(getString(R.string.error_unable_to_get_track_info, trackTitle));
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
	                                       final String[] permissions,
	                                       final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ( (grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
					setAsSound(pendingMediaType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ( (grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
					setAsSound(pendingMediaType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ( (grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
					setAsSound(pendingMediaType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingMediaType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio7355_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View svw = trackInfoView.findViewById(R.id.scrollview);
			if (svw != null) {
				trackInfoScrollY = svw.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent("com.mivorio.dev130378.app146358.audio.action.START", null, this,
			                                AudioService.class);
			startIntent.putExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app146358.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio7355_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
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
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int swatchTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connect it takes the service from the binder's reference and refreshes the UI; if paused
	 * on this playlist, the time text blinks. It then shares one playlist between UI and service
	 * and runs any waiting auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

			if ( (audioService != null) && isPlaylistActive() &&
					(audioService.getState() == AudioService.PlaybackState.Paused) ) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			if ( (playlist != null) && (audioService != null) ) {
				Playlist svcList = audioService.getPlaylist();
				if ( (svcList != null) && (svcList.size() != 0) ) {
					// When the service already holds this playlist, the UI adopts the service's
					// instance, so cursor moves are seen on both sides.
					if (playlist.isSamePlaylist(svcList)) {
						// Service already has this playlist: use its instance for the UI
						playlist = svcList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcList);
						}
					}
				} else {
					// An empty or missing service playlist is replaced by the activity's own.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			serviceBound = false;
		}
	};
	/**
	 * On connect it selects the shared cache file and merges this screen's cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio7355_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			cacheBound = false;
			playlistTask = null;
		}
	};
	/**
	 * Each tick flips the time view between visible and invisible; started when playback pauses,
	 * and stopped with the view made visible on any other state.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			TextView timeView = Radio7355.this.timeView;
			if (timeView != null) {
				int visibility = View.VISIBLE;
				if (!textBlinkState) {
					visibility = View.INVISIBLE;
				}
				timeView.setVisibility(visibility);
				textBlinkState = !textBlinkState;
			}
		}
	});

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist. STATE_CHANGED
	 * updates the controls per state and redraws the rows, POSITION_CHANGED moves the time and
	 * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {

			String action = intent.getAction();

			// Don't do anything unless the playlist for the service is *our* playlist
			if (!isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev130378.app146358.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app146358.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name, so the service must send one
				// of PlaybackState's names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ( (progressBlinker != null) && (timeView != null) ) {
							progressBlinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no-track text.
						if ( (statusText != null) &&
								!statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ( (progressBlinker != null) && (timeView != null) ) {
							progressBlinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ( (progressBlinker != null) && (timeView != null) ) {
							progressBlinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = Radio7355.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev130378.app146358.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app146358.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app146358.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A non-empty text arriving while the
				// service is stopped and a real title is showing is blanked, so a stale name does
				// not reappear after stop.
				if ( (nowPlaying == null) || (nowPlaying.length() == 0) ) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if ( (audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track)) ) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev130378.app146358.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app146358.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app146358.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * -1 means no track was requested through the launching intent's AutoPlayTrack extra.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 is played once a playlist and service are both available.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Created with the activity, so work posted to it runs on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	private boolean textBlinkState = false;
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
	private int displayRotation = -1;
	/**
	 * Background pass that reconciles the cache service's records with the playlist and with files
	 * on disk, returning whether any record changed; owner must be set before execute. With a
	 * service, it also marks the current item as streaming, playing or paused and stops other
	 * playing records.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio7355 owner;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			Playlist svcList = owner.playlist;
			if (svcList != null && owner.audioCacheService != null) {
				boolean isWifi = NetworkState.isAvailable();
				boolean isMobile = NetworkState.isWifiConnected();
				if (owner.audioService != null) {
					boolean ourPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = ourPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (owner.audioCacheService.isTracked(trackUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									// fileExists stays false unless isWifi is true; a false check
									// leads to the downloaded flag being cleared.
									if (isWifi) {
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String localPath = owner.audioCacheService.getLocalPath(trackUrl);
											File cachedFile = new File(localPath);
											if (cachedFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										owner.audioCacheService.setDownloaded(trackUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (isWifi) {
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String localPath = owner.audioCacheService.getLocalPath(trackUrl);
											File cachedFile = new File(localPath);
											if (cachedFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										owner.audioCacheService.setDownloaded(trackUrl, true);
									} else {
										owner.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued downloads start only when the second network check is
								// true and the item is downloadable and not a live stream.
								if (isMobile && cacheStatus == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.startDownload(item.uri);
									}
								} else if (cacheStatus == CacheItem.CacheState.PLAYING ||
										cacheStatus == CacheItem.CacheState.STREAMING) {
									// A playing or streaming record that is no longer the current
									// item of this playlist is set to STOPPED.
									if (!ourPlaylist || !isCurrentItem) {
										owner.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							if (ourPlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Can't detect playing items but show other cached items
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.uri;
							if (owner.audioCacheService.isTracked(trackUrl)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(trackUrl);
								if (cacheItem.downloaded) {
									boolean fileExists = false;
									if (isWifi) {
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String localPath = owner.audioCacheService.getLocalPath(trackUrl);
											File cachedFile = new File(localPath);
											if (cachedFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										owner.audioCacheService.setDownloaded(trackUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (isWifi) {
										if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String localPath = owner.audioCacheService.getLocalPath(trackUrl);
											File cachedFile = new File(localPath);
											if (cachedFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										owner.audioCacheService.setDownloaded(trackUrl, true);
									} else {
										owner.audioCacheService.updateStatus(trackUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			// The rows redraw only when the pass changed something and was not cancelled.
			boolean changed = (Boolean) o;
			if ( !isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
	 * LOADED and EXPANDED install the manager's current playlist, keeping the current repeat mode
	 * and shuffle mode, then reconcile, redraw and pass it to the service. NOT_LOADED falls back
	 * to expanding from resources. ERROR stops the spinner only for an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided before the playlist field is replaced, so the comparison is against the
				// list the service may be playing now.
				boolean serviceUsingCurrentList = (audioService != null) &&
						( (audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(Radio7355.this.playlist) );

				// A loaded list keeps the current list's repeat mode and the shuffle mode from
				// getShuffleMode, whatever was stored in the file.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Radio7355_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					Radio7355.this.playlist = loadedList;
					Radio7355.this.playlist.repeatMode = repeatMode;
					Radio7355.this.playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(Radio7355.this.playlist);

					refreshList();

					// A loaded list is saved back right away, while an expanded one was already
					// requested with the save-after flag.
					savePlaylist();

					if (serviceUsingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if ( (audioService != null) && isPlaylistActive() &&
							(audioService.getState() == AudioService.PlaybackState.Paused) ) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean serviceUsingCurrentList = (audioService != null) &&
						( (audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist(Radio7355.this.playlist) );

				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Radio7355_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					Radio7355.this.playlist = loadedList;
					Radio7355.this.playlist.repeatMode = repeatMode;
					Radio7355.this.playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(Radio7355.this.playlist);

					refreshList();

					if (serviceUsingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			} else if ("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app146358.Radio7355.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusStr = intent.getStringExtra("com.mivorio.dev130378.app146358.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws for an unknown status name, so the status extra must be a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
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

			if ("com.mivorio.dev130378.app146358.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app146358.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Shows the service position every second while playing, rescheduling itself on the seek bar
	 * if known or else on the time view; a position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
