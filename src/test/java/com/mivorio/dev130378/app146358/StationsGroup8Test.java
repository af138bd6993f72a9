package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StationsGroup8Test
{
    /**
     * Unlike Radio3381, these stations show a file's own title where its tags name none, and always
     * the track's own description.
     */
    @Test
    public void trackInfoOfAFileWithoutTitleTagShowsTheTrackTitleAndDescription() throws Exception
    {
        StationServer server = StationServer.start(StationServer.PORT);
        try {
            for (Class<? extends Activity> type : Arrays.asList(Radio7367.class, Radio7368.class, Radio19656.class, Radio71079.class)) {
                Host host = new Host();
                Activity station = Robolectric.buildActivity(type).setup().get();
                host.run();
                AudioItem file = ((PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(2);
                file.uri = file.uri.replace("morning", "");
                RoboMenuItem trackInfo = new RoboMenuItem(2);
                trackInfo.setGroupId(6);
                station.onContextItemSelected(trackInfo);

                TextView title = null;
                for (int wait = 0; wait < 200 && title == null; wait++) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    title = dialog == null ? null : (TextView) dialog.findViewById(R.id.title_text);
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertEquals(type.getSimpleName(), "Morning show", title.getText().toString());
                assertEquals(type.getSimpleName(), "A recorded show", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
                assertEquals(type.getSimpleName(), type.getSimpleName().toLowerCase(), ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
                ShadowDialog.reset();
            }
        } finally {
            server.stop();
        }
    }
}
