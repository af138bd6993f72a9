/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7364TrackInfoFailure implements Runnable {

    final Radio7364 owner;

    Radio7364TrackInfoFailure(Radio7364 radio7364)
    {
        owner = radio7364;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
