/*
 * Callback that fills radio's track info from a TrackInfo result for an item, then removes dialog
 * 3 and shows dialog 2. The title and description come from the item, while the artist, album and
 * year come from info.
 */
package com.mivorio.dev130378.app146358;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Radio3377 radio;
    final AudioItem item;
    TrackInfoLoadListener(Radio3377 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null info blanks the artist, album and year, so the dialog still opens with the item's
        // title.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoControls();
        radio.showDialog(2);
    }
}
