/*
 * Shows track info for an item using only its title and description. It closes dialog 3 and clears
 * the views. Unlike the listener, it prepares the dialog before filling the fields. It then blanks
 * artist, album, year and shoutcast, refreshes the views and opens dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio7368_TrackInfoRefresh implements Runnable
{
	final Radio7368 owner;
	final AudioItem item;

	Radio7368_TrackInfoRefresh(Radio7368 radio, AudioItem audioItem)
	{
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoViews();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
