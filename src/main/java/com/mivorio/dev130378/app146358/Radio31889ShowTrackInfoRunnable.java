/*
 * Shows one item's info on a Radio31889 owner with no fetched data. As a Runnable, it lets the
 * caller choose the thread that makes the dialog change.
 */
package com.mivorio.dev130378.app146358;

/**
 * Shows dialog 2 with only the item's title and description, and every other field blank.
 */
final class Radio31889ShowTrackInfoRunnable implements Runnable
{

	final Radio31889 owner;
	final AudioItem item;

	Radio31889ShowTrackInfoRunnable(Radio31889 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	public void run()
	{

		// Dialog 3, the loading dialog, is removed first, so it is gone before dialog 2 opens.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// The dialog is prepared before the fields are set, the reverse order of
		// Radio31889TrackInfoLoadedListener.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoLabels();
		owner.showingTrackInfo = true;
		owner.showDialog(2);						
	}

}
