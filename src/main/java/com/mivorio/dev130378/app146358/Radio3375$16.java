/*
 * When track info arrives for one AudioItem, fills Radio3375's track-info fields, refreshes the
 * panel and views, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio3375$16 implements TrackInfoListener {
    final Radio3375 radio;
    final AudioItem item;
    
    Radio3375$16(Radio3375 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty; the title and description always come
        // from the item, and the Shoutcast field is always cleared.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoPanel();
        this.radio.showingTrackInfo = true;
        this.radio.refreshTrackInfoViews();
        this.radio.showDialog(2);
    }
}
