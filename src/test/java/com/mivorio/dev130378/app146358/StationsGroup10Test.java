package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Track info of a remote file in Radio52289 and Radio52290: the playlist's title and description with the tags' artist and year (Radio3381 shows the tag title). */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup10Test
{
    @Rule
    public final StationServerRule stations = new StationServerRule();

    @Test
    public void fileInfoShowsThePlaylistsTitleAndDescriptionWithTheTags() throws Exception
    {
        Radio52289 radio52289 = Host.askTrackInfo(Host.open(Radio52289.class), 2, s -> s.showingTrackInfo);
        assertEquals(Arrays.asList("Morning show", "radio52289", "2019", "A recorded show"),
                Arrays.asList(radio52289.trackInfoTitle, radio52289.trackInfoArtist, radio52289.trackInfoYear, radio52289.trackInfoDescription));
        Radio52290 radio52290 = Host.askTrackInfo(Host.open(Radio52290.class), 2, s -> s.showingTrackInfo);
        assertEquals(Arrays.asList("Morning show", "radio52290", "2019", "A recorded show"),
                Arrays.asList(radio52290.trackInfoTitle, radio52290.trackInfoArtist, radio52290.trackInfoYear, radio52290.trackInfoDescription));
    }
}
