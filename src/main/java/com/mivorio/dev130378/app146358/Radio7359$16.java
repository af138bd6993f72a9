/*
 * Fills the owning Radio7359's track-info fields for one AudioItem from a TrackInfo result: it
 * removes dialog 3, resets the fields, copies in the title, description and any artist, album and
 * year, refreshes the labels and shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio7359$16
    implements TrackInfoListener
{

    final Radio7359 radio;
    final AudioItem item;

    Radio7359$16(Radio7359 owner, AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with blank artist, album and year but the
        // item's title and description.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoLabels();
        radio.showingTrackInfo = true;
        // Here the dialog is prepared after the fields and labels are filled and just before
        // showDialog(2).
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
