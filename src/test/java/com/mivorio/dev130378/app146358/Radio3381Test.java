/*
 * Tests drive the station as a user would: they check its list rows, play, pause and stop from its
 * buttons, set modes from the menu and indicators, share, go Up, and open track info. Before each
 * test the Host is made first, so its services are registered for binding before the station
 * binds. The home screen's list row for "Radio3381" is then clicked, the station is built from the
 * intent that click started, and host.run handles the services the station started. click performs
 * a view click and runs the host again, so service commands and broadcasts have landed before any
 * assertion. StationServerRule supplies the server the station fetches from.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The pattern station, opened from the home screen: list, play/pause/stop, modes, track info, share, Up. */
@RunWith(RobolectricTestRunner.class)
public class Radio3381Test
{
    /**
     * Gives the tests stations.server, whose reported song the track-info test sets.
     */
    @Rule
    public final StationServerRule stations = new StationServerRule();
    private Host host;
    private Radio3381 station;

    @Before
    public void openFromHome() throws Exception
    {
        host = new Host();
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        // The row to click is the position of "Radio3381" in R.array.home_classes.
        int index = Arrays.asList(home.getResources().getStringArray(R.array.home_classes)).indexOf("Radio3381");
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(index);
        station = Robolectric.buildActivity(Radio3381.class, shadowOf(home).getNextStartedActivity()).setup().get();
        host.run();
    }

    private View row(int position)
    {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // Measures and lays the list out at 480×800, so the RecyclerView creates view holders.
        // Without a layout pass, findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id)
    {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception
    {
        station.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void listsTracksPlaysPausesWithBlinkingTimeStopsAndShares() throws Exception
    {
        assertEquals(3, ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Adapter positions 1 and 2 hold these two titles.
        assertEquals("Station 3381 live", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("Morning show", ((TextView) row(2).findViewById(R.id.title)).getText().toString());

        AudioService service = host.get(AudioService.class);
        // Playing swaps the buttons: pause becomes visible and play is gone.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));

        assertTrue(shadowOf(station).clickMenuItem(R.id.share));
        Intent send = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the listening_to string filled with the now-playing text, then a
        // space, then the current track's URI.
        assertEquals(station.getString(R.string.listening_to, service.getNowPlayingText()) + " " + service.getCurrentItem().uri,
                send.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        View time = station.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // While paused, the current-time view toggles its visibility; advancing the clock 500 ms
        // must flip it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != time.getVisibility());

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping leaves the time visible and reset to "0:00", and shows the no_track title.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        assertEquals(station.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void menuSetsPlaylistModesIndicatorsToastThemAndUpGoesHome() throws Exception
    {
        Playlist playlist = host.get(AudioService.class).getPlaylist();
        // The playlist is the service's own, so menu clicks change the same object the service
        // plays from.
        shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertTrue(shadowOf(station).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        // Clicking an indicator while its mode is on turns it off and toasts the new state.
        click(R.id.indicator_shuffle);
        assertEquals(station.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(station.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        // Up starts the home activity and finishes the station.
        assertTrue(shadowOf(station).clickMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(station).getNextStartedActivity().getComponent().getClassName());
        assertTrue(station.isFinishing());
    }

    @Test
    public void trackInfoOnLiveTrackShowsTheServersStatusLines() throws Exception
    {
        stations.server.setSong("radio3381", "Artist - Song");
        // Row 1 is the live track. The wait ends once the latest dialog has the view that shows
        // the server's status.
        Host.askTrackInfo(station, 1, s -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's lines are joined with the platform line separator, so the expected text
        // uses it too.
        String eol = System.getProperty("line.separator");
        assertEquals("Station 3381 live" + eol + eol + "Artist - Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // Expected status lines in order: online, current listeners (0, 0), peak listeners (0),
        // then the max listeners and bitrate taken from StationServer's constants.
        assertEquals(station.getString(R.string.metadata_status_online) + eol
                + station.getString(R.string.metadata_current_listeners, 0, 0) + eol
                + station.getString(R.string.metadata_peak_listeners, 0) + eol
                + station.getString(R.string.metadata_max_listeners, StationServer.MAX_LISTENERS) + eol
                + station.getString(R.string.metadata_bitrate, StationServer.BITRATE),
                ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
    }
}
