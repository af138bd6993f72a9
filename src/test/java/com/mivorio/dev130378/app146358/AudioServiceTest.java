/*
 * Tests AudioService's play, pause, resume and stop, its next and previous commands under repeat
 * mode, Playlist's rules for repeat and shuffle, and a play request that waits for its playlist.
 * ShadowMediaPlayer gives every data source a 60-second duration with no preparation delay, so
 * preparing finishes within one main-looper idle. A local receiver records the state name of every
 * STATE_CHANGED broadcast. send clears that list, delivers one command with a track index, idles
 * the looper and returns the list, so each assertion sees only the states that one command
 * produced.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Filled by the receiver and cleared at the start of every send.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp()
    {
        // MediaInfo(60000, 0) is a duration of 60000 ms with a preparation delay of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final IntentFilter filter = new IntentFilter(AudioService.STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Three parallel arrays give the tracks: the base URL as a "stream" titled "live", then files
     * "a" and "b". Index 0 is therefore the live stream and index 2 the last track.
     */
    static Playlist playlist(String id)
    {
        final String base = "http://localhost:18130/radio1/";
        return new Playlist.PlaylistExpander(id, "t").expand(new String[]{base, base + "a.mp3", base + "b.mp3"},
                new String[]{"live", "a", "b"}, new String[]{"", "", ""}, new String[]{"stream", "file", "file"}).build();
    }

    private List<String> send(String action, int index)
    {
        states.clear();
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return states;
    }

    @Test
    public void playPauseResumeStop()
    {
        service.setPlaylist(playlist("p"));
        // Playing from stopped broadcasts Preparing and then Playing; resuming after a pause below
        // broadcasts only Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), send(service.getPlayAction(), 0));
        assertTrue(service.isStreaming());
        assertEquals("Listening to live", service.getNowPlayingText());
        assertEquals(Arrays.asList("Paused"), send(service.getPauseAction(), 0));
        assertEquals(Arrays.asList("Playing"), send(service.getPlayAction(), 0));
        assertEquals(Arrays.asList("Stopped"), send(service.getStopAction(), 0));
        assertFalse(service.hasCurrentTrack());
        // After stop there is no current track and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode()
    {
        final Playlist playlist = playlist("p");
        service.setPlaylist(playlist);
        // Index 2 is the last track. With repeat off, next broadcasts nothing. Under ALL_TRACKS it
        // wraps to index 0, and previous from 0 goes back to "b" at index 2.
        send(service.getPlayAction(), 2);
        assertEquals(Arrays.asList(), send(service.getNextAction(), 0));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Arrays.asList("Preparing", "Playing"), send(service.getNextAction(), 0));
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals("b", service.getCurrentItem().title);
    }

    @Test
    public void playlistRulesUnderRepeatAndShuffle()
    {
        final Playlist playlist = playlist("p");
        // From index 0, MANUAL next succeeds to 1 and to 2, then returns false at the end and
        // leaves the index at 2.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK an AUTOMATIC advance still returns true but stays on index 2.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous from the first track returns false.
        assertFalse(playlist.previous());

        // Shuffled, every other track comes once before the end of the order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // The walk starts from index 1, so 1 is counted as seen before next takes the rest of the
        // shuffled order.
        final List<Integer> seen = new ArrayList<>(Arrays.asList(1));
        while (playlist.next(Playlist.AdvanceMode.MANUAL)) {
            seen.add(playlist.getCurrentIndex());
        }
        seen.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), seen);
        // Wrapping round, the new order doesn't start again with the track that just ended.
        final int last = playlist.getCurrentIndex();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertNotEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManager()
    {
        // The play request names playlist "q" before the service has any playlist. A loaded
        // playlist with another id leaves it stopped. Once "q" loads it plays index 1, which is
        // titled "a".
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "q"), 0, 1);
        AudioService.onPlaylistLoaded(playlist("other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        AudioService.onPlaylistLoaded(playlist("q"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("a", service.getCurrentItem().title);
    }
}
