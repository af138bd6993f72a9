/*
 * Covers two track info rules for Radio31889 and Radio31893. Both stations are opened while the
 * server runs. The rule's server is then stopped, so their stream lookups fail as unreachable.
 * Another test checks that Radio31893 shows a file's own title with no tag artist.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Track info rules in which Radio31889 and Radio31893 differ from Radio3381. */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup9Test
{
    @Rule
    public final StationServerRule stations = new StationServerRule();

    @Test
    public void aStreamWhoseStatusFailsForAnyReasonIsNotAskedAgain() throws Exception
    {
        Radio31889 radio31889 = Host.open(Radio31889.class);
        Radio31893 radio31893 = Host.open(Radio31893.class);
        // The stations are opened first so their lists load before the server goes away.
        stations.server.stop();
        // unreachable (-2), which Radio3381 would ask again: 31889 keeps the url and shows no info
        Host.askTrackInfo(radio31889, 1, s -> s.lastBadHtml != null);
        assertEquals(Host.item(radio31889, 1).uri, radio31889.lastBadHtml);
        assertFalse(radio31889.showingTrackInfo);
        // the next time the empty stream info shows at once, without a lookup
        Host.askTrackInfo(radio31889, 1, s -> s.showingTrackInfo);
        assertTrue(radio31889.showingTrackInfo);
        assertNull(radio31889.trackInfoTask);
        // 31893 keeps the url too and shows the empty stream info
        Host.askTrackInfo(radio31893, 1, s -> s.showingTrackInfo);
        assertEquals(Host.item(radio31893, 1).uri, radio31893.lastBadHtml);
        assertTrue(radio31893.showingTrackInfo);
    }

    @Test
    public void radio31893ShowsAFilesTitleAndDescriptionWithoutItsTags() throws Exception
    {
        Radio31893 station = Host.askTrackInfo(Host.open(Radio31893.class), 2, s -> s.showingTrackInfo);
        // The title is the item's own title, and the empty artist shows no tags were read.
        assertEquals(Host.item(station, 2).title, station.trackInfoTitle);
        assertEquals("", station.trackInfoArtist);
    }
}
