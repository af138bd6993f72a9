/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio71079$18
    implements Runnable
{

    final Radio71079 radio;

    Radio71079$18(Radio71079 radio)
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
