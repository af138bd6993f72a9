/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast blank, after removing dialog 3; it ends by showing dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio7359$17
    implements Runnable
{

    final Radio7359 radio;
    final AudioItem item;

    Radio7359$17(Radio7359 owner, AudioItem audioItem)
    {
        radio = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // In this path prepareTrackInfoDialog runs before the fields are filled, unlike the
        // TrackInfo listener.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoLabels();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
