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

/** Track info of a remote file, where these stations' rules differ from Radio3381's (which shows the file's tags as read). */
@RunWith(RobolectricTestRunner.class)
public class StationsGroup3Test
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
    public void fileInfoFollowsEachStationsRule() throws Exception
    {
        // 3378 and 3380 show the playlist's title and description, never the tags
        Radio3378 radio3378 = showFileInfo(Radio3378.class, s -> s.showingTrackInfo);
        assertEquals(Arrays.asList("Morning show", "", "A recorded show"),
                Arrays.asList(radio3378.trackInfoTitle, radio3378.trackInfoArtist, radio3378.trackInfoDescription));
        Radio3380 radio3380 = showFileInfo(Radio3380.class, s -> s.trackInfoShowing);
        assertEquals(Arrays.asList("Morning show", "", "A recorded show"),
                Arrays.asList(radio3380.trackInfoTitle, radio3380.trackInfoArtist, radio3380.trackInfoDescription));
        // 3377 takes the tags' title and artist but keeps the playlist's description
        Radio3377 radio3377 = showFileInfo(Radio3377.class, s -> s.showingTrackInfo);
        assertEquals(Arrays.asList("morning", "radio3377", "A recorded show"),
                Arrays.asList(radio3377.trackInfoTitle, radio3377.trackInfoArtist, radio3377.trackInfoDescription));
    }
}
