/*
 * Fills Radio7356's track fields from the item alone, with artist, album, year and shoutcast left
 * empty, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app146358;

final class Radio7356$17 implements Runnable
{
    final Radio7356 radio;
    private final AudioItem item;

     Radio7356$17(Radio7356 radio, AudioItem item)
    {
    	this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Here the dialog is prepared before the fields are set, unlike in Radio7356$16.
        radio.prepareTrackInfoDialog();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
