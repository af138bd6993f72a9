/*
 * Uses the same Host open and ask pattern against StationServerRule. One test compares the file
 * track info fields of two stations. The other points Radio52292's items at localhost port 1 and
 * checks how a failed stream and an unreadable file end.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Rules of Radio52291 and Radio52292 that differ from Radio3381's. */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup11Test
{
    @Rule
    public final StationServerRule stations = new StationServerRule();

    /** Radio3381 shows a file's tags with their description; these keep the playlist's description. */
    @Test
    public void fileInfoKeepsThePlaylistsDescription() throws Exception
    {
        // 52291 also keeps the playlist's title
        Radio52291 radio52291 = Host.askTrackInfo(Host.open(Radio52291.class), 2, s -> s.showingTrackInfo);
        // Title and description come from the playlist, artist and year from the file's tags.
        assertEquals(Arrays.asList("Morning show", "radio52291", "2019", "A recorded show"), Arrays.asList(
                radio52291.trackInfoTitle, radio52291.trackInfoArtist, radio52291.trackInfoYear, radio52291.trackInfoDescription));
        // 52292 takes the tags' title
        Radio52292 radio52292 = Host.askTrackInfo(Host.open(Radio52292.class), 2, s -> s.showingTrackInfo);
        // Radio52292 keeps its values in the track… fields rather than trackInfo…; the lowercase
        // "morning" is the tag's title.
        assertEquals(Arrays.asList("morning", "radio52292", "2019", "A recorded show"), Arrays.asList(
                radio52292.trackTitle, radio52292.trackArtist, radio52292.trackYear, radio52292.trackDescription));
    }

    /** Radio52292 remembers a stream after any failure (Radio3381 only after -1/-3), and shows nothing for an unreadable file. */
    @Test
    public void radio52292RemembersAnyFailedStreamAndDropsAnUnreadableFile() throws Exception
    {
        Radio52292 stream = Host.open(Radio52292.class);
        // Pointing the stream at port 1 makes its status lookup fail. The url is then kept in
        // lastBadUrl and the title falls back to the station's own "Station 52292 live".
        Host.item(stream, 1).uri = "http://localhost:1/radio52292/";
        Host.askTrackInfo(stream, 1, s -> s.showingTrackInfo);
        assertEquals("http://localhost:1/radio52292/", stream.lastBadUrl);
        assertEquals("Station 52292 live", stream.trackTitle);
        Radio52292 file = Host.open(Radio52292.class);
        Host.item(file, 2).uri = "http://localhost:1/radio52292/morning.mp3";
        // For an unreadable file nothing shows, so the wait ends when trackInfoTask is cleared
        // rather than when showingTrackInfo is set.
        Host.askTrackInfo(file, 2, s -> s.trackInfoTask == null);
        assertNull(file.pendingItem);
        assertFalse(file.showingTrackInfo);
    }
}
