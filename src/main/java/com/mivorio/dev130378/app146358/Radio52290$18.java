/*
 * Closes dialog 3 and shows the unable-to-get-track-info message as a long toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

// Anonymous runnable class of Radio52290
final class Radio52290$18
    implements Runnable
{
    final Radio52290 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Radio52290$18(Radio52290 radio52290)
    {
        owner = radio52290;
    }
}
