/*
 * Fills Radio3380's track-info fields from a TrackInfo result and then replaces dialog 3 with the
 * track-info dialog 2. The title and description always come from the item, and artist, album and
 * year come from the result.
 */
package com.mivorio.dev130378.app146358;

/*package*/ final class Radio3380TrackInfoListener implements
		TrackInfoListener {
	
	final Radio3380 mRadio;
	final AudioItem mItem;
	
	Radio3380TrackInfoListener(Radio3380 radio, AudioItem item) {
		mRadio = radio;
		mItem = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		mRadio.removeDialog(3);
    	mRadio.clearTrackInfo();
		mRadio.trackInfoTitle = mItem.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			mRadio.trackInfoArtist = info.artist;
			mRadio.trackInfoAlbum = info.album;
			mRadio.trackInfoYear = info.year;
		} else {
			mRadio.trackInfoArtist = "";
			mRadio.trackInfoAlbum = "";
			mRadio.trackInfoYear = "";
		}
		mRadio.trackInfoShoutcast = "";
		mRadio.trackInfoDescription = mItem.description;
		mRadio.prepareTrackInfoView();
		mRadio.trackInfoShowing = true;
		// The position is saved after the fields are filled here, whereas
		// Radio3380ShowTrackInfoRunnable saves it before.
		mRadio.savePosition();
		mRadio.showDialog(2);
	}
}
