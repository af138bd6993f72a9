/*
 * Fills the owner's track-info fields and shows dialog 2, after removing dialog 3 and clearing the
 * task and the pending item. Title and description always come from the item; artist, album and
 * year come from info, or become empty strings when info is null.
 */
package com.mivorio.dev130378.app146358;

final class Radio3381$16 implements TrackInfoListener {

    final Radio3381 owner;
    final AudioItem item;

    Radio3381$16(final Radio3381 radio, final AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
        	this.owner.trackInfoArtist = info.artist;
        	this.owner.trackInfoAlbum = info.album;
        	this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.clearPendingTrackInfoItem();
        this.owner.showDialog(2);
    }
}
