/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7360$18 implements Runnable {
    final private Radio7360 radio;

    Radio7360$18(Radio7360 radio) {
        this.radio = radio;
    }

    @Override
    final public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
