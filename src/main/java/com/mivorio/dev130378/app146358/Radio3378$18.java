/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message when track info
 * cannot be obtained.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio3378$18
	implements Runnable
{
	final Radio3378	radio;

	Radio3378$18(Radio3378 radio)
	{
		this.radio	= radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, com.mivorio.dev130378.app146358.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
