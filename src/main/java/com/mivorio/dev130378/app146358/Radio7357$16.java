/*
 * Receives track info for one AudioItem and shows it through the owner: it removes dialog 3, stops
 * the track info load, fills the owner's track fields from the item and the info, refreshes the
 * view and shows dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class Radio7357$16
    implements TrackInfoListener
{

    final Radio7357 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoLoad();
        owner.trackTitle = item.title;
        // A null result leaves artist, album and year empty, while the title and description still
        // come from the item.
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        owner.showDialog(2);
    }

    Radio7357$16(Radio7357 radio7357, AudioItem audioitem)
    {
        owner = radio7357;
        item = audioitem;
    }
}
