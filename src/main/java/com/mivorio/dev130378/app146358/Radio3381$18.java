/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio3381$18 implements Runnable {
    final Radio3381 owner;

    Radio3381$18(final Radio3381 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
    	this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
