package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.function.Predicate;

/** Rules of Radio52291 and Radio52292 that differ from Radio3381's. */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup11Test
{
    private StationServer server;

    @Before
    public void startServer() throws Exception
    {
        server = StationServer.start(StationServer.PORT);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Opens the station, points the track at uri (unless null), asks for its info and waits until done holds. */
    private static <T extends Activity> T askInfo(Class<T> type, int track, String uri, Predicate<T> done) throws Exception
    {
        Host host = new Host();
        T station = Robolectric.buildActivity(type).setup().get();
        host.run();
        if (uri != null)
            ((PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(track).uri = uri;
        station.onContextItemSelected(new RoboMenu().add(6, track, 0, "info"));
        for (int i = 0; i < 200 && !done.test(station); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return station;
    }

    /** Radio3381 shows a file's tags with their description; these keep the playlist's description. */
    @Test
    public void fileInfoKeepsThePlaylistsDescription() throws Exception
    {
        // 52291 also keeps the playlist's title
        Radio52291 radio52291 = askInfo(Radio52291.class, 2, null, s -> s.showingTrackInfo);
        assertEquals(Arrays.asList("Morning show", "radio52291", "2019", "A recorded show"), Arrays.asList(
                radio52291.trackInfoTitle, radio52291.trackInfoArtist, radio52291.trackInfoYear, radio52291.trackInfoDescription));
        // 52292 takes the tags' title
        Radio52292 radio52292 = askInfo(Radio52292.class, 2, null, s -> s.showingTrackInfo);
        assertEquals(Arrays.asList("morning", "radio52292", "2019", "A recorded show"), Arrays.asList(
                radio52292.trackTitle, radio52292.trackArtist, radio52292.trackYear, radio52292.trackDescription));
    }

    /** Radio52292 remembers a stream after any failure (Radio3381 only after -1/-3), and shows nothing for an unreadable file. */
    @Test
    public void radio52292RemembersAnyFailedStreamAndDropsAnUnreadableFile() throws Exception
    {
        Radio52292 stream = askInfo(Radio52292.class, 1, "http://localhost:1/radio52292/", s -> s.showingTrackInfo);
        assertEquals("http://localhost:1/radio52292/", stream.lastBadUrl);
        assertEquals("Station 52292 live", stream.trackTitle);
        Radio52292 file = askInfo(Radio52292.class, 2, "http://localhost:1/radio52292/morning.mp3", s -> s.trackInfoTask == null);
        assertNull(file.pendingItem);
        assertFalse(file.showingTrackInfo);
    }
}
