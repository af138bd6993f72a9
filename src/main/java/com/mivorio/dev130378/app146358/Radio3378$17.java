/*
 * Shows the track info dialog using only the item's own title and description, with artist, album,
 * year and the shoutcast field blank. Unlike the listener variant, it prepares the dialog before
 * filling in the fields, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio3378$17
	implements Runnable
{
	final Radio3378 radio;
	final AudioItem	item;
	
	Radio3378$17(Radio3378 radio, AudioItem item)
	{
		this.radio	= radio;
		this.item	= item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio3378.resetTrackInfoState(radio);
		Radio3378.prepareTrackInfoDialog(radio);
		
		// Default track info to that defined by playlist
		radio.trackInfoTitle		= item.title;
		radio.trackInfoArtist		= "";
		radio.trackInfoAlbum		= "";
		radio.trackInfoYear			= "";
		radio.trackInfoShoutcast	= "";
		radio.trackInfoDescription	= item.description;
		Radio3378.refreshTrackInfoViews(radio);
		
		radio.showingTrackInfo		= true;
		radio.showDialog(2);
	}
}
