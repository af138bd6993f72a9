/*
 * Removes dialog 3 from the owning Radio7359 and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7359$18
    implements Runnable
{

    final Radio7359 radio;

    Radio7359$18(Radio7359 owner)
    {
        radio = owner;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
