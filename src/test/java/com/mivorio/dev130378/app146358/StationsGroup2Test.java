package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.function.Predicate;

/** Track info for a file: the stations' own rules, which differ from Radio3381's (tag title). */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup2Test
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

    /** Opens the station, picks "track info" (group 6) for its file track and waits for the info dialog. */
    private <T extends Activity> T trackInfoOfFile(Class<T> type, Predicate<T> showing) throws Exception
    {
        Host host = new Host();
        T station = Robolectric.buildActivity(type).setup().get();
        host.run();
        station.onContextItemSelected(new RoboMenu(station).add(6, 2, 0, "info"));
        for (int i = 0; i < 200 && !showing.test(station); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return station;
    }

    @Test
    public void fileTrackInfoKeepsTheItemTitle() throws Exception
    {
        // 3376 fetches tags through its helper listener: artist, album and year from the file
        Radio3376 r3376 = trackInfoOfFile(Radio3376.class, s -> s.showingTrackInfo);
        assertEquals("Morning show", r3376.trackInfoTitle);
        assertEquals("radio3376", r3376.trackInfoArtist);
        assertEquals("radio3376 album", r3376.trackInfoAlbum);

        // 3374 shows a file like a stream without status: title and description, no tags
        Radio3374 r3374 = trackInfoOfFile(Radio3374.class, s -> s.showingTrackInfo);
        assertEquals("Morning show", r3374.trackInfoTitle);
        assertEquals("", r3374.trackInfoArtist);
    }
}
