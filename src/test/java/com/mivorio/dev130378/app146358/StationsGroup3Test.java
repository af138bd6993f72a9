package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Track info of a remote file, where these stations' rules differ from Radio3381's (which shows the file's tags as read). */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup3Test
{
    @Rule
    public final StationServerRule stations = new StationServerRule();

    @Test
    public void fileInfoFollowsEachStationsRule() throws Exception
    {
        // 3378 and 3380 show the playlist's title and description with the tags' artist
        Radio3378 radio3378 = Host.askTrackInfo(Host.open(Radio3378.class), 2, s -> s.showingTrackInfo);
        assertEquals(Arrays.asList("Morning show", "radio3378", "A recorded show"),
                Arrays.asList(radio3378.trackInfoTitle, radio3378.trackInfoArtist, radio3378.trackInfoDescription));
        Radio3380 radio3380 = Host.askTrackInfo(Host.open(Radio3380.class), 2, s -> s.trackInfoShowing);
        assertEquals(Arrays.asList("Morning show", "radio3380", "A recorded show"),
                Arrays.asList(radio3380.trackInfoTitle, radio3380.trackInfoArtist, radio3380.trackInfoDescription));
        // 3377 takes the tags' title and artist but keeps the playlist's description
        Radio3377 radio3377 = Host.askTrackInfo(Host.open(Radio3377.class), 2, s -> s.showingTrackInfo);
        assertEquals(Arrays.asList("morning", "radio3377", "A recorded show"),
                Arrays.asList(radio3377.trackInfoTitle, radio3377.trackInfoArtist, radio3377.trackInfoDescription));
    }
}
