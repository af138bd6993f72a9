/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7365$18 implements Runnable {

    final Radio7365 activity;

    Radio7365$18(Radio7365 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
