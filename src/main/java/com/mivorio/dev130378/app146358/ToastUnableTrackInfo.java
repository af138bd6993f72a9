/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the owner as context.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class ToastUnableTrackInfo implements Runnable {
	final Radio5603 owner;
	
	ToastUnableTrackInfo(Radio5603 owner) {
		this.owner= owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
