/*
 * Handles a track-info result for the captured item: it removes dialog 3, resets the fields, and
 * fills title and description from the item and artist, album and year from the result.
 */
package com.mivorio.dev130378.app146358;

final class Radio3374$16 implements TrackInfoListener {
	
	final Radio3374 radio;
	final AudioItem item;

	Radio3374$16(
			Radio3374 a_Radio3374, 
			AudioItem a_AudioItem) {
		this.radio = a_Radio3374;
		this.item = a_AudioItem;
		
	}

    @Override
    public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfoFields();

		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year blank instead of failing, so dialog 2 is
		// still shown.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
			
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";					
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.updateTrackInfoButtons();
		radio.showDialog(2);
    }
}
