package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import java.util.concurrent.Callable;

/** Track info rules in which Radio31889 and Radio31893 differ from Radio3381. */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup9Test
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

    private static <T extends Activity> T open(Class<T> type) throws Exception
    {
        Host host = new Host();
        T station = Robolectric.buildActivity(type).setup().get();
        host.run();
        return station;
    }

    /** Asks for the track info of a row through the context menu, then waits until done holds. */
    private static AudioItem askTrackInfo(Activity station, int index, Callable<Boolean> done) throws Exception
    {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        station.onContextItemSelected(item);
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ((PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    @Test
    public void aStreamWhoseStatusFailsForAnyReasonIsNotAskedAgain() throws Exception
    {
        Radio31889 radio31889 = open(Radio31889.class);
        Radio31893 radio31893 = open(Radio31893.class);
        server.stop();
        // unreachable (-2), which Radio3381 would ask again: 31889 keeps the url and shows no info
        AudioItem stream = askTrackInfo(radio31889, 1, () -> radio31889.lastBadHtml != null);
        assertEquals(stream.uri, radio31889.lastBadHtml);
        assertFalse(radio31889.showingTrackInfo);
        // the next time the empty stream info shows at once, without a lookup
        askTrackInfo(radio31889, 1, () -> radio31889.showingTrackInfo);
        assertTrue(radio31889.showingTrackInfo);
        assertNull(radio31889.trackInfoTask);
        // 31893 keeps the url too and shows the empty stream info
        stream = askTrackInfo(radio31893, 1, () -> radio31893.showingTrackInfo);
        assertEquals(stream.uri, radio31893.lastBadHtml);
        assertTrue(radio31893.showingTrackInfo);
    }

    @Test
    public void radio31893ShowsAFilesTitleAndDescriptionWithoutItsTags() throws Exception
    {
        Radio31893 station = open(Radio31893.class);
        AudioItem file = askTrackInfo(station, 2, () -> station.showingTrackInfo);
        assertEquals(file.title, station.trackInfoTitle);
        assertEquals("", station.trackInfoArtist);
    }
}
