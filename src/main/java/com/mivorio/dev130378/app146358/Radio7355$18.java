/*
 * Removes dialog 3 of the outer Radio7355 and shows the unable_to_get_track_info message as a
 * toast; duration 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7355$18
    implements Runnable
{

    final Radio7355 outer;

    Radio7355$18(Radio7355 radio7355)
    {
        outer = radio7355;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3 );
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
