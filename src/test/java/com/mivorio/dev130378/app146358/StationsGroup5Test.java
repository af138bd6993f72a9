/*
 * Opens stations through Host, asks track info for the remote file at item 2 and waits until it
 * shows. Radio7361 is checked for which fields it fills, and Radio7355 for the dialog it removes.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of Radio7355, 7357, 7358 and 7361 that differ from Radio3381. */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup5Test
{
    @Rule
    public final StationServerRule stations = new StationServerRule();

    /** Radio7361's track info for a file shows the track's own title and description, not its tags. */
    @Test
    public void radio7361FileTrackInfoShowsTheItemNotItsTags() throws Exception
    {
        Radio7361 station = Host.askTrackInfo(Host.open(Radio7361.class), 2, s -> s.showingTrackInfo);

        assertTrue(station.showingTrackInfo);
        assertEquals("Morning show", station.trackInfoTitle);
        assertEquals("", station.trackInfoArtist);
        // Empty artist and album mean no tags were used.
        assertEquals("", station.trackInfoAlbum);
    }

    /** Radio7355 removes the "getting track info" dialog once a file's track info arrives. */
    @Test
    public void radio7355FileTrackInfoRemovesTheProgressDialog() throws Exception
    {
        Radio7355 station = Host.askTrackInfo(Host.open(Radio7355.class), 2, s -> s.showingTrackInfo);

        assertTrue(station.showingTrackInfo);
        // getDialogById(3) returning null means the dialog the activity managed under id 3 is
        // gone.
        assertNull(shadowOf(station).getDialogById(3));
    }
}
