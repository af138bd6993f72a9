/*
 * Shows dialog 2 for an item with only its title and description, leaving artist, album, year and
 * the Shoutcast field empty.
 */
package com.mivorio.dev130378.app146358;

final class Radio7361$17 implements Runnable
{
    final Radio7361 radio;
    final AudioItem item;

    Radio7361$17(final Radio7361 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.resetTrackInfo();

        // Unlike the track info listener, the dialog is prepared before the fields are filled in.
        radio.prepareTrackInfoDialog();

        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;

        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
