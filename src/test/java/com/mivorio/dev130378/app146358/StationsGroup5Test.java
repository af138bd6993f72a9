package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;

/** Rules of Radio7355, 7357, 7358 and 7361 that differ from Radio3381. */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup5Test
{
    /** Radio7361's track info for a file shows the track's own title and description, not its tags. */
    @Test
    public void radio7361FileTrackInfoShowsTheItemNotItsTags() throws Exception
    {
        StationServer server = StationServer.start(StationServer.PORT);
        try {
            Host host = new Host();
            Radio7361 station = Robolectric.buildActivity(Radio7361.class).setup().get();
            host.run();
            RoboMenuItem trackInfo = new RoboMenuItem(2);
            trackInfo.setGroupId(6);
            station.onContextItemSelected(trackInfo);
            station.metadataTask.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(station.showingTrackInfo);
            assertEquals("Morning show", station.trackInfoTitle);
            assertEquals("", station.trackInfoArtist);
            assertEquals("", station.trackInfoAlbum);
        } finally {
            server.stop();
        }
    }
}
