/*
 * Opens Radio7366 through Host, points its stream item at localhost port 1 so the status lookup
 * cannot connect, and checks that the url is remembered while the track info still shows.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of Radio7363-7366 that differ from Radio3381's. */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup7Test
{
    @Rule
    public final StationServerRule stations = new StationServerRule();

    /** Radio7366 remembers a stream whose status page failed for any reason, unreachable too, and asks it no more. */
    @Test
    public void radio7366RemembersAnUnreachableStream() throws Exception
    {
        Radio7366 station = Host.open(Radio7366.class);
        AudioItem stream = Host.item(station, 1);
        stream.uri = "http://localhost:1/radio7366/";
        // The wait is on showingTrackInfo, so the assertions run only after the failed lookup has
        // finished.
        Host.askTrackInfo(station, 1, s -> s.showingTrackInfo);
        assertEquals(stream.uri, station.lastBadHtml);
        assertTrue(station.showingTrackInfo);
    }
}
