/*
 * Fills the Radio3379 track fields from one AudioItem and an optional TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio3379$16 implements TrackInfoListener {
    final Radio3379 radio;
    final AudioItem item;

    Radio3379$16(com.mivorio.dev130378.app146358.Radio3379 radio3379, AudioItem audioitem)
    {
        radio = radio3379;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackTitle = item.title;
        // A null TrackInfo blanks the artist, album and year, so values from an earlier track do
        // not remain. The title and description always come from the item.
        if (trackinfo != null)
        {
            radio.trackArtist = trackinfo.artist;
            radio.trackAlbum = trackinfo.album;
            radio.trackYear = trackinfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.startRefreshSpinner();
        radio.showingTrackInfo = true;
        radio.saveListPosition();
        radio.showDialog(2);
    }
}
