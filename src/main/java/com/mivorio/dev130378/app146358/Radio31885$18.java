package com.mivorio.dev130378.app146358;

import android.widget.Toast;

final class Radio31885$18 implements Runnable
{
	final /* synthetic */ Radio31885 this$0;

	Radio31885$18(Radio31885 radio)
	{
		this$0 = radio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dismisses dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
