/*
 * Fills the activity's track info fields from the item and the fetched track info, then swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio7361$16 implements TrackInfoListener
{

    final Radio7361 radio;
    final AudioItem item;

    Radio7361$16(final Radio7361 r7361, final AudioItem item)
    {
        this.radio = r7361;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);

        // Clears earlier values first, so no field from a previous item remains.
        radio.resetTrackInfo();

        radio.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with empty artist, album and year and the item's
        // own title and description.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
