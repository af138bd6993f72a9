/*
 * Removes dialog 3 from the outer Radio3372 activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class ToastOnErrorRunnable implements Runnable {
	final Radio3372	outer;

	ToastOnErrorRunnable(Radio3372 arg1) {
		outer = arg1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
