/*
 * Fills Radio3372's track-info fields from an AudioItem's title and description alone and swaps
 * dialog 3 for dialog 2. The other text fields are cleared, because this path has no fetched
 * stream data.
 */
package com.mivorio.dev130378.app146358;

final class Radio3372ShowTrackInfoRunnable implements Runnable {
	final Radio3372	outer;
	final AudioItem item;

	Radio3372ShowTrackInfoRunnable(Radio3372 arg1, AudioItem arg2) {
		outer = arg1;
		item = arg2;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.flushUrlToTrackInfoMap();
		// Called before the fields below are set, unlike TrackInfoReadyListener, which calls it
		// after.
		outer.updateTrackInfoItems();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		// Runs after the fields are set, so it reads the new title and description rather than the
		// previous track's values.
		outer.updateTrackInfoFromCast();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
