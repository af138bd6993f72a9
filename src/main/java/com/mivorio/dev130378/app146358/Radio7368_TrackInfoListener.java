/*
 * Turns a track-info result for one audio item into the owner's track-info dialog. It closes
 * dialog 3, clears the views and fills the owner's trackInfo fields from the item and the result.
 * It then refreshes the views, marks track info as showing, prepares the dialog and opens dialog
 * 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio7368_TrackInfoListener implements TrackInfoListener
{
	final Radio7368 owner;
	final AudioItem item;

	Radio7368_TrackInfoListener(Radio7368 radio, AudioItem audioItem)
	{
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoViews();
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog; artist, album and year are set to empty strings so
		// no values from an earlier track remain.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
