/*
 * Fills Radio5601's track fields for one AudioItem from the TrackInfo it is given, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio5601$16 implements TrackInfoListener {
    final Radio5601 radio;
    final AudioItem item;

    Radio5601$16(Radio5601 radio5601, AudioItem audioitem) {
        radio = radio5601;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackTitle = item.title;
        // A null info sets artist, album and year to empty strings, while title and description
        // always come from the item.
        if(info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        } else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
