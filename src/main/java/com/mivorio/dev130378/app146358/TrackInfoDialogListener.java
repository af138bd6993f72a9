/*
 * Fills the owner's track fields from the stream item and an optional TrackInfo, then replaces
 * dialog 3 with dialog 2. Title and description always come from the stream item, and a null
 * TrackInfo leaves artist, album and year empty.
 */
package com.mivorio.dev130378.app146358;

final class TrackInfoDialogListener implements TrackInfoListener {
	final AudioItem streamItem;
	final Radio5603 owner;
	
	TrackInfoDialogListener(Radio5603 owner, AudioItem streamItem) {
		this.owner= owner;
		this.streamItem= streamItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelProgressHandlers();
		owner.trackTitle= streamItem.title;
		if (trackInfo!=null) {
			owner.trackArtist= trackInfo.artist;
			owner.trackAlbum= trackInfo.album;
			owner.trackYear= trackInfo.year;
		}
		else {
			owner.trackArtist= "";
			owner.trackAlbum= "";
			owner.trackYear= "";
		}
		owner.trackShoutcast= "";
		owner.trackDescription= streamItem.description;
		owner.initTrackInfoDialog();
		owner.showingTrackInfo= true;
		owner.acquireTrackInfoWakeLock();
		owner.showDialog(2);
	}

}
