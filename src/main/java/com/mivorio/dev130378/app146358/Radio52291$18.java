/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast, since duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio52291$18
implements Runnable {
    final Radio52291 radio;

    Radio52291$18(Radio52291 radio52291) {
        this.radio = radio52291;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
