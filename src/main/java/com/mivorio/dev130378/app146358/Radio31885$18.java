/*
 * Removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio31885$18 implements Runnable
{
	final Radio31885 radio;

	Radio31885$18(Radio31885 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// The duration 1 matches Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
