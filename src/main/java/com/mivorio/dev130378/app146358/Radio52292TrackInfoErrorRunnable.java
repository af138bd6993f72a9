/*
 * When run, closes the owner's progress dialog 3 and shows a long toast saying the track info
 * could not be got.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio52292TrackInfoErrorRunnable implements Runnable
{
    final Radio52292 owner;

    Radio52292TrackInfoErrorRunnable(final Radio52292 r)
    {
        owner = r;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
