/*
 * Fills the Radio7362 track-info fields for one audio item and shows dialog 2, after removing
 * dialog 3 and resetting the track-info state. Title and description come from the item, while
 * artist, album and year come from the lookup result and are blanked when the result is null.
 */
package com.mivorio.dev130378.app146358;

final class Radio7362$16 implements TrackInfoListener
{
    final Radio7362 radio;
    final AudioItem item;

    Radio7362$16(Radio7362 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoView();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoMenu();
        radio.showDialog(2);
    }
}
