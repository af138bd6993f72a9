package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;
import java.util.function.Predicate;

/** Track info of a remote file in Radio52289 and Radio52290: the playlist's title and description, never the tags (Radio3381 shows the tags). */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup10Test
{
    private StationServer server;

    @Before
    public void startServer() throws Exception
    {
        server = StationServer.start(StationServer.PORT);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** Opens the station, asks for the info of its third track (morning.mp3) and waits for the dialog's fields. */
    private static <T extends Activity> T showFileInfo(Class<T> type, Predicate<T> shown) throws Exception
    {
        Host host = new Host();
        T station = Robolectric.buildActivity(type).setup().get();
        host.run();
        station.onContextItemSelected(new RoboMenu().add(6, 2, 0, "info"));
        for (int i = 0; i < 200 && !shown.test(station); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return station;
    }

    @Test
    public void fileInfoShowsThePlaylistsTitleAndDescriptionWithoutTags() throws Exception
    {
        Radio52289 radio52289 = showFileInfo(Radio52289.class, s -> s.showingTrackInfo);
        assertEquals(Arrays.asList("Morning show", "", "A recorded show"),
                Arrays.asList(radio52289.trackInfoTitle, radio52289.trackInfoArtist, radio52289.trackInfoDescription));
        Radio52290 radio52290 = showFileInfo(Radio52290.class, s -> s.showingTrackInfo);
        assertEquals(Arrays.asList("Morning show", "", "A recorded show"),
                Arrays.asList(radio52290.trackInfoTitle, radio52290.trackInfoArtist, radio52290.trackInfoDescription));
    }
}
