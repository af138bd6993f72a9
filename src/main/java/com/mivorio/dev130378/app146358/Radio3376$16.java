/*
 * Fills the track info fields from a lookup result, using empty artist, album and year when the
 * result is null, then replaces dialog 3 with dialog 2. Title and description always come from the
 * item, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev130378.app146358;

final class Radio3376$16 implements TrackInfoListener {
    private final Radio3376 radio;
    private final AudioItem item;

    Radio3376$16(Radio3376 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if( info != null ) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoView();
        radio.showDialog(2);
    }
}
