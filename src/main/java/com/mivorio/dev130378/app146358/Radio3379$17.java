/*
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared, and the list position is saved before the fields are set.
 */
package com.mivorio.dev130378.app146358;

final class Radio3379$17 implements Runnable {
    final Radio3379 radio;
    final AudioItem item;

    Radio3379$17(com.mivorio.dev130378.app146358.Radio3379 radio3379, AudioItem audioitem)
    {
        radio = radio3379;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.saveListPosition();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.startRefreshSpinner();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
