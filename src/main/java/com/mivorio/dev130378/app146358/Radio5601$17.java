/*
 * Shows the track info dialog for one AudioItem using only its title and description, with the
 * artist, album, year and shoutcast fields blank.
 */
package com.mivorio.dev130378.app146358;

final class Radio5601$17 implements Runnable {
    final Radio5601 radio;
    final AudioItem item;

    Radio5601$17(Radio5601 radio5601, AudioItem audioitem) {
        radio = radio5601;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Unlike the TrackInfo listener, this runs prepareTrackInfoDialog before the fields are
        // set.
        radio.prepareTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
