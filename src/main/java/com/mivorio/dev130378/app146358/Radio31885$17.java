/*
 * Shows dialog 2 with only the item's title and description; every other track-info field is
 * blank. Unlike the TrackInfo listener, it prepares the dialog before setting the fields and
 * refreshing the labels.
 */
package com.mivorio.dev130378.app146358;

final class Radio31885$17 implements Runnable
{
	final AudioItem item;
	final Radio31885 radio;

	Radio31885$17(Radio31885 radio, AudioItem item)
	{
		this.item = item;
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoLabels();
		radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
