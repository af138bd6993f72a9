/*
 * Closes dialog 3 and shows the unable-to-get-track-info message as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7363$18
    implements Runnable
{

    final Radio7363 activity;

    Radio7363$18(Radio7363 radio7363)
    {
        activity = radio7363;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
