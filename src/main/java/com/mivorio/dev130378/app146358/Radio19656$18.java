/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio19656$18 implements Runnable {
	final Radio19656 radio;

	Radio19656$18(Radio19656 paramFM) {
		radio = paramFM;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
