/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7356$18 implements Runnable
{
    final Radio7356 radio;

     Radio7356$18(Radio7356 radio)
    {
    	this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
