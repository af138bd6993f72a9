/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio3379$18 implements Runnable {
    final Radio3379 radio;

    Radio3379$18(com.mivorio.dev130378.app146358.Radio3379 radio3379)
    {
        radio = radio3379;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
