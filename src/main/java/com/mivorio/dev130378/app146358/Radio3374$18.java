/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio3374$18 
		implements Runnable {
	
	final Radio3374 radio;
	
	Radio3374$18(Radio3374 a_Radio3374) {
		this.radio = a_Radio3374;
		
	}

    @Override
    public final void run() {
		radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
