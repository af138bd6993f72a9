/*
 * Handles track info arriving for one item: closes dialog 3, resets the track info state, then
 * fills the fields from the item's title and description and from the info's artist, album and
 * year, or blanks them when info is null. It then refreshes the views, prepares dialog 2 and shows
 * it.
 */
package com.mivorio.dev130378.app146358;

final class Radio3378$16
	implements TrackInfoListener
{
	final Radio3378	radio;
	final AudioItem	item;
	
	Radio3378$16(Radio3378 radio, AudioItem item)
	{
		this.radio	= radio;
		this.item	= item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		Radio3378.resetTrackInfoState(radio);
		radio.trackInfoTitle		= item.title;
		if (info != null)
		{
			radio.trackInfoArtist	= info.artist;
			radio.trackInfoAlbum	= info.album;
			radio.trackInfoYear		= info.year;
		}
		else
		{
			radio.trackInfoArtist	= "";
			radio.trackInfoAlbum	= "";
			radio.trackInfoYear		= "";
		}
		// Always blanked, since TrackInfo supplies no value for this field.
		radio.trackInfoShoutcast	= "";
		radio.trackInfoDescription	= item.description;
		Radio3378.refreshTrackInfoViews(radio);

		radio.showingTrackInfo		= true;
		Radio3378.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
