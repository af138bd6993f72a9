/*
 * Fills the radio's track-info fields for one audio item, then shows dialog 2 after removing
 * dialog 3. The title and description always come from the item. Artist, album and year come from
 * the track info, or become empty strings when it is null. The Shoutcast field is always cleared.
 */
package com.mivorio.dev130378.app146358;

final class Radio7360$16 implements TrackInfoListener {
    private final Radio7360 radio;
    private final AudioItem item;
    Radio7360$16(Radio7360 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackLabel();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoViews();
        radio.showDialog(2);
    }
}
