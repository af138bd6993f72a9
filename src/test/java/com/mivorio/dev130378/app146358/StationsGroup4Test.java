/*
 * Uses Host and StationServerRule to check two stations. Radio5602 is given a stream url on the
 * server's /no/status/ path and must show its info only after a two-second delay. Radio5603's file
 * track info must combine the item's title with the tags.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** Track info rules in which stations 5602 and 5603 differ from the others. */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup4Test
{
    @Rule
    public final StationServerRule stations = new StationServerRule();

    @Test
    public void station5602ShowsAStreamWithoutStatusPageTwoSecondsLaterAndKeepsItsUrl() throws Exception
    {
        String uri = "http://localhost:" + StationServer.PORT + "/no/status/";
        Radio5602 station = Host.open(Radio5602.class);
        Host.item(station, 1).uri = uri;
        // The wait ends as soon as the failed url is stored in lastBadHtml, before any delayed
        // step has run.
        Host.askTrackInfo(station, 1, s -> uri.equals(s.lastBadHtml));
        assertTrue(uri.equals(station.lastBadHtml));
        // Right after the failure nothing shows yet.
        assertFalse(station.showingTrackInfo);

        // idleFor advances the main looper's clock by two seconds and runs the posts that fall
        // due, which is when the info appears.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(station.showingTrackInfo);
        assertEquals("Station 5602 live", station.trackInfoTitle);
    }

    @Test
    public void station5603TitlesAFileWithTheTrackTitleBesideItsTags() throws Exception
    {
        Radio5603 station = Host.askTrackInfo(Host.open(Radio5603.class), 2, s -> s.showingTrackInfo);
        assertTrue(station.showingTrackInfo);
        // The title comes from the item, while artist and year come from the file's tags.
        assertEquals("Morning show", station.trackTitle);
        assertEquals("radio5603", station.trackArtist);
        assertEquals("2019", station.trackYear);
    }
}
