/*
 * Removes dialog 3 on Radio7367 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7367$18 implements Runnable {

    final Radio7367 radio;

    @Override
    public final void run(){
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

     Radio7367$18( Radio7367 radio7367 ) {
        radio = radio7367;

    }
}
