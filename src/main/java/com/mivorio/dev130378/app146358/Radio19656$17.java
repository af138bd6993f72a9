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
		// Same as a null result in onTrackInfo, except that prepareTrackInfoDialog runs before the
		// fields are filled.
		radio.removeDialog(3);
		Radio19656.clearTrackInfo(radio);
		Radio19656.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio19656.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
