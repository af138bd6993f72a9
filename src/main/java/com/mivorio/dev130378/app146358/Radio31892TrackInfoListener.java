/*
 * Fills the owner's track-info fields for the item: artist, album and year come from trackInfo, or
 * are blanked when it is null. It then passes the fields on through the owner's send method,
 * refreshes the button only after the fields are set, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio31892TrackInfoListener implements TrackInfoListener
{
	final Radio31892 owner;

	final AudioItem item;

	Radio31892TrackInfoListener(Radio31892 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.sendTrackInfoToSkype();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoButton();
		owner.showDialog(2);
	}
}
