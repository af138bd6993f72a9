/*
 * Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG, saying that track info
 * could not be fetched.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7361$18 implements Runnable
{
    final Radio7361 radio;

    Radio7361$18(final Radio7361 r7361)
    {
        this.radio = r7361;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        final Toast t = Toast.makeText(radio, R.string.unable_to_get_track_info, 1);
        t.show();
    }
}
