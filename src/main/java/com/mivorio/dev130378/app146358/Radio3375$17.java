/*
 * Shows the track-info dialog for one AudioItem using only the item's own title and description,
 * with artist, album, year and Shoutcast left empty.
 */
package com.mivorio.dev130378.app146358;

final class Radio3375$17 implements Runnable {
    final Radio3375 radio;
    final AudioItem item;
    
    Radio3375$17(Radio3375 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // The views are refreshed here before the fields are filled; updateTrackInfoPanel below
        // then applies the new values.
        this.radio.refreshTrackInfoViews();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoPanel();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
