/*
 * Fills the Radio19656 track fields from the item and the lookup result, using empty strings when
 * the result is null. It removes dialog 3, refreshes the views, prepares the dialog once the
 * fields are set, and then shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio19656$16 implements TrackInfoListener {
	final Radio19656 radio;
	final AudioItem item;

	Radio19656$16(Radio19656 paramFM, AudioItem paramAudioItem) {
		radio = paramFM;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (paramTrackInfo != null) {
			radio.trackInfoArtist = paramTrackInfo.artist;
			radio.trackInfoAlbum = paramTrackInfo.album;
			radio.trackInfoYear = paramTrackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
