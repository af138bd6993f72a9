/*
 * Finishes a track-info lookup for one item. It dismisses dialog 3, clears the pending task, fills
 * the radio's trackInfo fields and shows dialog 2. A null trackInfo leaves artist, album and year
 * as empty strings, while title and description always come from the item.
 */
package com.mivorio.dev130378.app146358;

final class Radio52291$16
implements TrackInfoListener {
    final Radio52291 radio;
    final AudioItem item;

    Radio52291$16(Radio52291 radio52291, AudioItem audioItem) {
        this.radio = radio52291;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.clearGettingTrackInfoItem();
        this.radio.showDialog(2);
    }
}
