/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * the task and the pending item. Artist, album, year and shoutcast are set empty, whereas
 * Radio3381$16 fills them from a TrackInfo.
 */
package com.mivorio.dev130378.app146358;

final class Radio3381$17 implements Runnable {
    final Radio3381 owner;
    final AudioItem item;

    Radio3381$17(final Radio3381 radio, final AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        this.owner.clearTrackInfoTask();
        this.owner.clearPendingTrackInfoItem();
        
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        
        owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
