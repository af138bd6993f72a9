/*
 * Removes dialog 3 from Radio3375 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio3375$18 implements Runnable {
    final Radio3375 radio;
    
    Radio3375$18(Radio3375 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
