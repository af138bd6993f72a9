/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio31893$18 implements Runnable {
    final Radio31893 radio;

    Radio31893$18(Radio31893 radio31893) {
        this.radio = radio31893;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
