package com.mivorio.dev130378.app146358;

/**
 * Cobbles together some track info we know from the stream
 */
final class ShowFallbackTrackInfo implements Runnable {
	final AudioItem streamItem;
	final Radio5603 owner;
	
	ShowFallbackTrackInfo(Radio5603 owner, AudioItem streamItem) {
		this.owner= owner;
		this.streamItem= streamItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelProgressHandlers();
		// Like TrackInfoDialogListener with no track info, except that the wake lock is taken
		// before the fields are filled.
		owner.acquireTrackInfoWakeLock();
		// fall back to whatever we can get from the stream info
		owner.trackTitle= streamItem.title;
		owner.trackArtist= "";
		owner.trackAlbum= "";
		owner.trackYear= "";
		owner.trackShoutcast= "";
		owner.trackDescription= streamItem.description;
		owner.initTrackInfoDialog();
		owner.showingTrackInfo= true;
		owner.showDialog(2);
	}
}
