/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * Shoutcast left empty. It removes dialog 3, resets and refreshes the views, then shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio7360$17 implements Runnable {
    final private Radio7360 radio;
    final private AudioItem item;
    Radio7360$17(Radio7360 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.refreshTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackLabel();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
