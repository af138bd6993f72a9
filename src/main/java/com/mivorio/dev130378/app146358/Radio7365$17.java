/*
 * Runnable that shows the track-info dialog for one item without fetched metadata. It removes
 * dialog 3 and prepares the dialog, takes the title and description from the item, clears the
 * other fields, then refreshes and shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio7365$17 implements Runnable {

    final Radio7365 activity;

    final AudioItem item;

    Radio7365$17(Radio7365 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfoDialog();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshTrackInfoUi();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
