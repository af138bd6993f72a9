/*
 * Callback for a track-info lookup on one AudioItem. It clears dialog 3 and the loading dialog,
 * fills the activity's track-info fields, and shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio71079$16
    implements TrackInfoListener
{

    final Radio71079 radio;
    final AudioItem item;

    Radio71079$16(Radio71079 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.dismissLoadingDialog();
        radio.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left empty; the
        // title and description always come from the item.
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
