/*
 * Parameterized test that runs once for every home_classes entry whose name starts with "Radio".
 * Each run clicks that row on Activity000, builds the activity it started and runs host. It then
 * lays out the track list and checks it has three rows. Finally it clicks the first row and checks
 * that AudioService is playing index 0 while the station shows pause instead of play.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every station on the home screen opens from it, shows its tracks and plays its first track
 * through AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest
{
    /**
     * "{1}" labels each run with the station's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> stations() throws Exception
    {
        // The path is relative, so the run's working directory must be the module root.
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), "UTF-8");
        // DOTALL lets .*? span lines, and the reluctant match stops at the array's first closing
        // tag. If the array is absent, find() fails and group throws IllegalStateException.
        Matcher list = Pattern.compile("<string-array name=\"home_classes\">(.*?)</string-array>", Pattern.DOTALL).matcher(arrays);
        list.find();
        // index counts every matched item, radio or not, so it is the row's position on the home
        // list. For items A, Radio1, B, Radio2 the runs get {1, Radio1} and {3, Radio2}.
        Matcher item = Pattern.compile("<item>(\\w+)</item>").matcher(list.group(1));
        List<Object[]> stations = new ArrayList<>();
        for (int index = 0; item.find(); index++)
            if (item.group(1).startsWith("Radio"))
                stations.add(new Object[]{index, item.group(1)});
        return stations;
    }

    private final int index;
    @Rule
    public final StationServerRule stations = new StationServerRule();

    /**
     * name is used only for the run's label.
     */
    public StationsTest(int index, String name)
    {
        this.index = index;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void opensFromHomeShowsTracksAndPlaysTheFirst() throws Exception
    {
        Host host = new Host();
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, index, index);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity station = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        host.run();

        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        // A list that was never laid out has no view holders, so it is laid out at 480×800 before
        // row 0 is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.run();
        AudioService audioService = host.get(AudioService.class);
        // Playing with current index 0 shows the click on row 0 started the first track.
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        assertTrue(station.findViewById(R.id.play).getVisibility() != View.VISIBLE);
    }
}
