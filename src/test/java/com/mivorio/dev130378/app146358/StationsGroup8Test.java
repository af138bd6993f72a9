/*
 * Runs the same check on four stations in a loop. For each, it shortens the file item's url, asks
 * track info for item 2, waits until a dialog with a title view is the latest, then reads the
 * title, description and artist views. ShadowDialog.reset after each pass keeps the next station's
 * wait from matching a dialog left over from the last one.
 */
package com.mivorio.dev130378.app146358;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StationsGroup8Test
{
    @Rule
    public final StationServerRule stations = new StationServerRule();

    /**
     * Unlike Radio3381, these stations show a file's own title where its tags name none, and always
     * the track's own description.
     */
    @Test
    public void trackInfoOfAFileWithoutTitleTagShowsTheTrackTitleAndDescription() throws Exception
    {
        for (Class<? extends Activity> type : Arrays.asList(Radio7367.class, Radio7368.class, Radio19656.class, Radio71079.class)) {
            Activity station = Host.open(type);
            AudioItem file = Host.item(station, 2);
            // Removing "morning" from the url points the item at a different server path.
            file.uri = file.uri.replace("morning", "");
            // Requiring the title view tells the track info dialog apart from any earlier dialog,
            // such as a progress dialog.
            Host.askTrackInfo(station, 2, s -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView title = (TextView) dialog.findViewById(R.id.title_text);
            // The class's simple name is the assertion message, so a failure names the station.
            assertEquals(type.getSimpleName(), "Morning show", title.getText().toString());
            assertEquals(type.getSimpleName(), "A recorded show", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
            // The artist is the lowercase class name, for example "radio7367" for Radio7367.
            assertEquals(type.getSimpleName(), type.getSimpleName().toLowerCase(), ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            ShadowDialog.reset();
        }
    }
}
