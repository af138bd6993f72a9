/*
 * Closes dialog 3 on the owning Radio7368 and shows a long toast (duration 1 is Toast.LENGTH_LONG)
 * saying track info could not be fetched.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio7368_TrackInfoErrorToast implements Runnable
{
	final Radio7368 owner;

	Radio7368_TrackInfoErrorToast(Radio7368 radio)
	{
		this.owner = radio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
