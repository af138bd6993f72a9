/*
 * Removes the owner's dialog 3 and shows a toast with the unable_to_get_track_info string, using
 * the owner as the Context.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7357$18
    implements Runnable
{

    final Radio7357 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Radio7357$18(Radio7357 radio7357)
    {
        owner = radio7357;
    }
}
