/*
 * Used when a track info lookup fails. Because it creates a Toast, it must run on a thread with a
 * Looper, normally the owner's main thread.
 */
package com.mivorio.dev130378.app146358;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast that track info is unavailable.
 */
final class Radio31889TrackInfoErrorRunnable implements Runnable
{

	final Radio31889 owner;
	
	Radio31889TrackInfoErrorRunnable(Radio31889 owner)
	{
		this.owner = owner;
	}
	
	public void run()
	{

		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	
	}

}
