/*
 * Swaps dialog 3 for the track-info dialog 2 using only the item's own title and description. It
 * clears the track-info fields, saves the position, and blanks the artist, album, year and
 * shoutcast fields.
 */
package com.mivorio.dev130378.app146358;

final class Radio3380ShowTrackInfoRunnable implements Runnable {
	final Radio3380 mRadio;
	final AudioItem mItem;
	
	Radio3380ShowTrackInfoRunnable(Radio3380 radio, AudioItem item) {
		mRadio = radio;
		mItem = item;
	}
	
	@Override
	public final void run() {
		mRadio.removeDialog(3);
    	mRadio.clearTrackInfo();
    	mRadio.savePosition();
		mRadio.trackInfoTitle = mItem.title;
		mRadio.trackInfoArtist = "";
		mRadio.trackInfoAlbum = "";
		mRadio.trackInfoYear = "";
		mRadio.trackInfoShoutcast = "";
		mRadio.trackInfoDescription = mItem.description;
		// The view is prepared after all the fields are set, because it reads them when
		// showDialog(2) displays it.
		mRadio.prepareTrackInfoView();
		mRadio.trackInfoShowing = true;
		mRadio.showDialog(2);
	}
}
