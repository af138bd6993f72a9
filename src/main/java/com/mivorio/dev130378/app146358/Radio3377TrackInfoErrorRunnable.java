/*
 * Closes Radio3377's dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio3377TrackInfoErrorRunnable implements Runnable {
    final Radio3377 radio;
    Radio3377TrackInfoErrorRunnable(Radio3377 radio) {
        this.radio = radio;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
