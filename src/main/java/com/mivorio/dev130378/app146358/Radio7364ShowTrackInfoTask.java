/*
 * Runnable that closes dialog 3 and shows track-info dialog 2 filled only from the audio item's
 * title and description, clearing artist, album, year and shoutcast fields first.
 */
package com.mivorio.dev130378.app146358;

final class Radio7364ShowTrackInfoTask implements Runnable {

    final Radio7364 owner;
    final AudioItem item;

    Radio7364ShowTrackInfoTask(Radio7364 radio7364, AudioItem playingTitle)
    {
        owner = radio7364;
        item = playingTitle;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set before showDialog, so it is already true when dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
