/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio5595$18 implements Runnable {
    final Radio5595 outer;

    Radio5595$18(Radio5595 radio) {
        outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
