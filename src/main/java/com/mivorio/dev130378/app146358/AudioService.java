/*
 * A started and bound Service that owns one MediaPlayer at a time. Actions arrive through
 * onStartCommand. play() builds a player for the playlist's current track and prepares it
 * asynchronously, onPrepared starts it, and onCompletion moves on through Playlist.next or resets.
 * Every state change goes through setState, which copies it into the playlist, broadcasts it, runs
 * the once-a-second position broadcasts and updates or cancels the notification. A play request
 * for a playlist the service lacks waits in autoPlay, pendingPlaylistId and pendingIndex until a
 * playlist manager delivers that playlist through the static hooks.
 */
package com.mivorio.dev130378.app146358;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the current track of its playlist, moves through the playlist under its repeat and shuffle
 * modes, and tells the station screens through local broadcasts. Started for its actions and bound
 * by the screens through a ServiceBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from prepareAsync until onPrepared. Only in Playing and Paused is the
     * player's position read.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev130378.app146358.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * The channel is created in onCreate on API 26 and up, where notifications need a channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "audio_manager_notification_channel";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** The player type of the screen that last used the service. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private MediaPlayer player;
    /** A play request that waits for its playlist to be loaded by a playlist manager. */
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms while Playing and ends at its first run in any other state, so
     * pausing stops the loop without removing it.
     */
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** Called by a playlist manager (on its worker thread) with the playlist it loaded. */
    static void onPlaylistLoaded(Playlist playlist)
    {
        deliver(playlist);
    }

    /** Called by a playlist manager (on its worker thread) once it expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist)
    {
        deliver(playlist);
    }

    private static void deliver(final Playlist playlist)
    {
        // Runs on the caller's worker thread and posts to the main looper, so playlistArrived and
        // the service's fields are touched there. A playlist that arrives while no service is
        // running is dropped.
        final AudioService service = running.get();
        if (service != null && playlist != null) {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    /** Plays a waiting request once the playlist it names has arrived with its track. */
    private void playlistArrived(Playlist arrived)
    {
        // A waiting request, the same playlist id and a valid index must all hold, or the arrival
        // is ignored and the request keeps waiting. Example: pendingIndex 5 with a 3-track
        // playlist stays parked, and a later expanded delivery of that playlist with 6 tracks
        // plays it.
        if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(arrived.id) && arrived.isValidIndex(pendingIndex)) {
            autoPlay = false;
            pendingPlaylistId = null;
            setPlaylist(arrived);
            play(pendingIndex);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set here so the static hooks reach this instance; onDestroy clears it only if it still
        // points here.
        running = new WeakReference<>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy()
    {
        // reset releases the player and, through setState(Stopped), cancels the notification.
        reset();
        if (running.get() == this) {
            running.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent leaves action null, so no branch below matches.
        final String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // playerType is kept across requests, changes only when the extra is present, and is
            // sent with every STATE_CHANGED.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // Without an explicit index, the playlist's current index is used, or 0 when there is
            // no playlist.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The request names a playlist the service doesn't hold: have it loaded, then play.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // A canceled load intent is only logged, and the request stays parked.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Any other play prepares the track anew, so a track that is playing or preparing
                // restarts from the beginning.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause ignores Preparing, so a track still being prepared starts once it is ready.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            reset();
        } else if (ACTION_NEXT.equals(action)) {
            // The mode tells Playlist that the user asked; when it returns false nothing changes
            // and the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // A killed service is not recreated until the next explicit start.
        return START_NOT_STICKY;
    }

    private void play(int index)
    {
        // No playlist or a bad index reports an error and leaves any current playback running,
        // since this returns before the player is released.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.no_current_track));
            return;
        }
        // Releasing first means only one MediaPlayer exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        setNowPlayingText(getString(R.string.listening_to, currentItem.title));
        // TRACK_CHANGED goes out before preparation, while the state still holds its old value
        // until setState(Preparing).
        broadcast(new Intent(TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset paths are relative to the playlist's folder. The offset and length select
                // the asset's segment, and the descriptor may be closed once setDataSource has
                // returned.
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reset();
            broadcastError(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Starting here moves the service from Preparing to Playing, which also starts the
        // position broadcasts.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // AUTOMATIC advance; false means the playlist ends here, so the service resets and the
        // notification is cancelled.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            reset();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // The title is read before reset replaces currentItem with the empty item. Returning true
        // marks the error handled, so onCompletion is not also called.
        final String title = currentItem.title;
        reset();
        broadcastError(getString(R.string.error_playing_track, title));
        return true;
    }

    /** Stops playback and forgets the current track. */
    public void reset()
    {
        // setState comes last, so its broadcast and the notification cancel happen after the item
        // and text are cleared.
        releasePlayer();
        currentItem = AudioItem.empty();
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so code holding the playlist can read it.
            playlist.playerState = newState;
        }
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Playing) {
            // Removing a pending run first keeps a single updater loop when Playing is set again.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
        if (newState == PlaybackState.Stopped) {
            // Stopped cancels the notification; Preparing, Playing and Paused repost it with the
            // current text and icon.
            notificationManager.cancel(NOTIFICATION_ID);
        } else {
            showNotification();
        }
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void showNotification()
    {
        // Paused shows the pause icon and a notification the user can dismiss; other states are
        // ongoing with the play icon.
        final Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void broadcastError(String message)
    {
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent)
    {
        // Same category rule as the cache helpers: only receiver filters that list
        // CATEGORY_DEFAULT match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean hasCurrentTrack()
    {
        // Compared by reference with the shared empty item that reset and the initial value use.
        return currentItem != AudioItem.empty();
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming()
    {
        // True only while a STREAM track is Playing, so a paused stream reports false.
        return isPlaying() && currentItem.type.isLiveStream();
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** The play position in ms, or -1 while nothing is playing or paused. */
    public int getPosition()
    {
        // Preparing also gives -1, and the null check covers the time between reset and the next
        // play.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** Set false by a screen taking control: a play request still waiting for its playlist is dropped. */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (playlist != null) {
            // Ignored when no playlist is held. The mode lives on the playlist object, so a
            // playlist set later does not inherit it.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Answers SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        // The action getters let bound screens build start intents through the service instance.
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }
}
