package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Track info for a file: the stations' own rules, which differ from Radio3381's (tag title). */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup2Test
{
    @Rule
    public final StationServerRule stations = new StationServerRule();

    @Test
    public void fileTrackInfoKeepsTheItemTitle() throws Exception
    {
        // 3376 fetches tags through its helper listener: artist, album and year from the file
        Radio3376 r3376 = Host.askTrackInfo(Host.open(Radio3376.class), 2, s -> s.showingTrackInfo);
        assertEquals("Morning show", r3376.trackInfoTitle);
        assertEquals("radio3376", r3376.trackInfoArtist);
        assertEquals("radio3376 album", r3376.trackInfoAlbum);

        // 3374 and 3372 do the same through their own helper listeners
        Radio3374 r3374 = Host.askTrackInfo(Host.open(Radio3374.class), 2, s -> s.showingTrackInfo);
        assertEquals("Morning show", r3374.trackInfoTitle);
        assertEquals("radio3374", r3374.trackInfoArtist);
        Radio3372 r3372 = Host.askTrackInfo(Host.open(Radio3372.class), 2, s -> s.showingTrackInfo);
        assertEquals("radio3372", r3372.trackInfoArtist);
    }
}
