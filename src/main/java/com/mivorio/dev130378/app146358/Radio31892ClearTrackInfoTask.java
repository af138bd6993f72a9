/*
 * Runnable for Radio31892 that removes dialog 3, refreshes the button, fills the track-info fields
 * with only the item's title and description, passes them on through the owner's send method and
 * shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio31892ClearTrackInfoTask implements Runnable
{
	final Radio31892 owner;

	final AudioItem item;

	Radio31892ClearTrackInfoTask(Radio31892 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.refreshTrackInfoButton();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.sendTrackInfoToSkype();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
