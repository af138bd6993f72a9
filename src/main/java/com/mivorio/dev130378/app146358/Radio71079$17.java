/*
 * Runnable that opens dialog 2 for one AudioItem with only its title and description, blanking
 * artist, album, year and the shoutcast field.
 */
package com.mivorio.dev130378.app146358;

final class Radio71079$17
    implements Runnable
{

    final Radio71079 radio;
    final AudioItem item;

    Radio71079$17(Radio71079 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.dismissLoadingDialog();
        // Here the dialog is prepared before the fields are set and the view refreshed.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
