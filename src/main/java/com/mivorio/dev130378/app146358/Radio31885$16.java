/*
 * Fills the radio's track-info fields from the item and the returned TrackInfo. It removes dialog
 * 3, refreshes the labels, marks track info as showing, prepares the dialog, and shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio31885$16 implements TrackInfoListener
{
	final AudioItem item;
	final Radio31885 radio;

	Radio31885$16(Radio31885 radio, AudioItem item)
	{
		this.item = item;
		this.radio = radio;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left as empty
		// strings.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoLabels();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
