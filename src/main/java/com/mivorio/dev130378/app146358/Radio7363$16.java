/*
 * Fills the activity's track fields when track info arrives for one audio item, closes dialog 3
 * and shows dialog 2. Title and description come from the item. Artist, album and year come from
 * trackInfo, or are blank when it is null.
 */
package com.mivorio.dev130378.app146358;

final class Radio7363$16 implements TrackInfoListener
{

    final Radio7363 activity;
    final AudioItem item;

    Radio7363$16(Radio7363 radio7363, AudioItem audioItem)
    {
        activity = radio7363;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
