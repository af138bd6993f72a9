/*
 * Removes dialog 3 from Radio7362 and shows the unable_to_get_track_info string as a toast;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7362$18
    implements Runnable
{
    final Radio7362 radio;

    Radio7362$18(Radio7362 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
