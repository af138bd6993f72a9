/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio31892ToastRunnable implements Runnable
{
	final Radio31892 owner;

	Radio31892ToastRunnable(Radio31892 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast
		.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
