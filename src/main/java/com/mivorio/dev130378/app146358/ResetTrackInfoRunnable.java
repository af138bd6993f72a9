/*
 * Resets the track info shown by radio for one AudioItem, keeping only the item's title and
 * description and blanking the other fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class ResetTrackInfoRunnable implements Runnable {
    final Radio3377 radio;
    final AudioItem item;
    ResetTrackInfoRunnable(Radio3377 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.updateTrackInfoControls();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
