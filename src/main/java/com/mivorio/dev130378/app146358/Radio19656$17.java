/*
 * Shows track info for an item with no lookup data. Only the title and description are filled and
 * the other fields are blanked; unlike the TrackInfoListener path, the dialog is prepared before
 * the fields are set.
 */
package com.mivorio.dev130378.app146358;

final class Radio19656$17 implements Runnable {
	final Radio19656 radio;
	final AudioItem item;

	Radio19656$17(Radio19656 paramFM, AudioItem paramAudioItem) {
		radio = paramFM;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
