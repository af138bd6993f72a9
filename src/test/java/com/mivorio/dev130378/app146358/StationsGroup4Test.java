package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Track info rules in which stations 5602 and 5603 differ from the others. */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup4Test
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

    /** Opens the station and asks for the track info of a track, first pointing it at uri when one is given. */
    private static <T extends Activity> T trackInfo(Class<T> type, int track, String uri) throws Exception
    {
        Host host = new Host();
        T station = Robolectric.buildActivity(type).setup().get();
        host.run();
        if (uri != null)
            ((PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(track).uri = uri;
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        station.onContextItemSelected(item);
        return station;
    }

    private static void waitFor(BooleanSupplier done) throws Exception
    {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void station5602ShowsAStreamWithoutStatusPageTwoSecondsLaterAndKeepsItsUrl() throws Exception
    {
        String uri = "http://localhost:" + StationServer.PORT + "/no/status/";
        Radio5602 station = trackInfo(Radio5602.class, 1, uri);
        waitFor(() -> uri.equals(station.lastBadHtml));
        assertFalse(station.showingTrackInfo);

        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(station.showingTrackInfo);
        assertEquals("Station 5602 live", station.trackInfoTitle);
    }

    @Test
    public void station5603TitlesAFileWithTheTrackTitleBesideItsTags() throws Exception
    {
        Radio5603 station = trackInfo(Radio5603.class, 2, null);
        waitFor(() -> station.showingTrackInfo);
        assertEquals("Morning show", station.trackTitle);
        assertEquals("radio5603", station.trackArtist);
        assertEquals("2019", station.trackYear);
    }
}
