/*
 * Shows track info taken from the audio item alone. It removes dialog 3, the pending load and the
 * progress indicator, blanks artist, album, year and shoutcast, and keeps the item's title and
 * description. It then refreshes the view and shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio7355$17
    implements Runnable
{

    final Radio7355 outer;
    final AudioItem item;

    Radio7355$17(Radio7355 radio7355, AudioItem audioitem)
    {
        outer = radio7355;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3 );
        outer.cancelTrackInfoLoad();
        outer.hideTrackInfoProgress();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(2 );
    }
}
