/*
 * Shows the owner's track details for one AudioItem using only its title and description: it drops
 * dialog 3 and the pending load, clears artist, album, year and shoutcast, refreshes the view and
 * shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio7357$17
    implements Runnable
{

    final Radio7357 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoLoad();
        owner.hideTrackInfoProgress();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio7357$17(Radio7357 radio7357, AudioItem audioitem)
    {
        owner = radio7357;
        item = audioitem;
    }
}
