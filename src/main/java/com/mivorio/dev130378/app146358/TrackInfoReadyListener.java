/*
 * Fills the outer activity's track-info fields from the looked-up TrackInfo and the AudioItem
 * given at construction, then refreshes the items and shows dialog 2. If info is null, artist,
 * album and year become empty strings; title and description always come from the item.
 */
package com.mivorio.dev130378.app146358;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Radio3372	outer;
	final AudioItem item;

	TrackInfoReadyListener(Radio3372 arg1, AudioItem arg2) {
		outer = arg1;
		item = arg2;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.flushUrlToTrackInfoMap();

		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Runs after the fields are set, so it can override them from the cast state before the
		// items are refreshed.
		outer.updateTrackInfoFromCast();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoItems();
		outer.showDialog(2);
	}

}
