/*
 * Dismisses dialog 3 and shows a long toast on the given Radio3380 activity saying track info
 * could not be fetched.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio3380ErrorRunnable implements Runnable {
	final Radio3380 mRadio;
	
	Radio3380ErrorRunnable(Radio3380 radio) {
		mRadio = radio;
	}
	
	@Override
	public final void run() {
		mRadio.removeDialog(3);
		Toast.makeText(mRadio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
