/*
 * Fills Radio7356's track fields from the captured item and the fetched track info, refreshes the
 * views, then prepares and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app146358;

final class Radio7356$16 implements TrackInfoListener
{
    final Radio7356 radio;
    private final AudioItem item;

     Radio7356$16(Radio7356 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackTitle = item.title;
        // With no track info, artist, album and year are cleared to empty strings, while title and
        // description still come from the item.
        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // The dialog is prepared after the fields and views are updated, so it shows the new
        // values.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
