/*
 * Callback that fills the owning Radio31893's track info fields for one AudioItem, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item; artist, album
 * and year come from trackInfo, or become empty strings when it is null.
 */
package com.mivorio.dev130378.app146358;

final class Radio31893$16 implements TrackInfoListener {
    final Radio31893 radio;
    final AudioItem item;

    Radio31893$16(Radio31893 radio31893, AudioItem audioitem) {
        this.radio = radio31893;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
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
        // The shoutcast field is always cleared on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
