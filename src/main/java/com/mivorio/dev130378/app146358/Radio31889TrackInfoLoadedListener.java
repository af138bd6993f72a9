/*
 * Finishes a file track's info lookup for a Radio31889 owner. The loading dialog goes, the owner's
 * fields take the item's title and description plus any artist, album and year, and the info
 * dialog opens.
 */
package com.mivorio.dev130378.app146358;

/**
 * Fills the owner's track info fields for this item and shows dialog 2.
 */
final class Radio31889TrackInfoLoadedListener implements TrackInfoListener
{
	final Radio31889 owner;
	final AudioItem item;

	Radio31889TrackInfoLoadedListener(Radio31889 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
        
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		// Title and description always come from the item. A null trackInfo blanks artist, album
		// and year.
		if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // we have no (track) information to display
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Shoutcast is cleared on every call, so no stream status from an earlier item stays
        // visible.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoLabels();
        owner.showingTrackInfo = true;
        // Here the fields and labels are set before the dialog is prepared, the reverse of
        // Radio31889ShowTrackInfoRunnable.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
	}

}
