/*
 * Shows dialog 2 for one audio item after closing dialog 3, with only the item's title and
 * description filled and every other track field blank. Unlike the track-info listener, it
 * prepares the dialog before setting the fields.
 */
package com.mivorio.dev130378.app146358;

final class Radio7363$17
    implements Runnable
{

    final Radio7363 activity;
    final AudioItem item;

    Radio7363$17(Radio7363 radio7363, AudioItem audioItem)
    {
        activity = radio7363;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
