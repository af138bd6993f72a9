/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio5601$18 implements Runnable {
    final Radio5601 radio;

    Radio5601$18(Radio5601 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
         Toast.makeText(
                radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
