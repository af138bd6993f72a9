/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio3376$18 implements Runnable {
    private final Radio3376 radio;

    Radio3376$18(Radio3376 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
