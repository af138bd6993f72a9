/*
 * Shows the track info dialog with only the item's title and description, clearing the artist,
 * album, year and Shoutcast fields. Dialog 3 is removed first, and dialog 2 is shown after the
 * views are refreshed.
 */
package com.mivorio.dev130378.app146358;

final class Radio3376$17 implements Runnable {
    private final Radio3376 radio;
    private final AudioItem item;

    Radio3376$17(Radio3376 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoView();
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
