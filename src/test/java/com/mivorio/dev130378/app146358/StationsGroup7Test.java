package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;

/** Rules of Radio7363-7366 that differ from Radio3381's. */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup7Test
{
    /** Radio7366 remembers a stream whose status page failed for any reason, unreachable too, and asks it no more. */
    @Test
    public void radio7366RemembersAnUnreachableStream() throws Exception
    {
        StationServer server = StationServer.start(StationServer.PORT);
        try {
            Host host = new Host();
            Radio7366 station = Robolectric.buildActivity(Radio7366.class).setup().get();
            host.run();
            AudioItem stream = ((PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(1);
            stream.uri = "http://localhost:1/radio7366/";
            RoboMenuItem trackInfo = new RoboMenuItem(1);
            trackInfo.setGroupId(6);
            station.onContextItemSelected(trackInfo);
            station.trackInfoTask.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(stream.uri, station.lastBadHtml);
            assertTrue(station.showingTrackInfo);
        } finally {
            server.stop();
        }
    }
}
