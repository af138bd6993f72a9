/*
 * Runnable that shows dialog 2 for an AudioItem with only its title and description, after
 * removing dialog 3 and setting the other track info fields to empty strings.
 */
package com.mivorio.dev130378.app146358;

final class Radio31893$17 implements Runnable {
    final Radio31893 radio;
    final AudioItem item;

    Radio31893$17(Radio31893 radio31893, AudioItem audioitem) {
        this.radio = radio31893;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Unlike the TrackInfoListener path, the dialog is prepared before the fields are set and
        // the views updated.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
