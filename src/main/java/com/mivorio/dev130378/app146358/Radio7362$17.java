/*
 * Fallback that shows dialog 2 for one audio item with only its title and description, blanking
 * artist, album, year and shoutcast. Unlike the listener path, it refreshes the menu before
 * setting the fields and before showingTrackInfo becomes true.
 */
package com.mivorio.dev130378.app146358;

final class Radio7362$17
    implements Runnable
{
    final Radio7362 radio;
    final AudioItem item;

    Radio7362$17(Radio7362 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.refreshTrackInfoMenu();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
