/*
 * Receives the track info lookup for one item, closes dialog 3, fills the owner's track info
 * fields and opens dialog 2. Title and description always come from the item. Artist, album and
 * year come from the result, or are blanked when it is null.
 */
package com.mivorio.dev130378.app146358;

// Anonymous listener class of Radio52290
final class Radio52290$16
    implements TrackInfoListener
{
    final Radio52290 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearPendingTask();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearPendingItem();
        owner.showDialog(2);
    }

    Radio52290$16(Radio52290 radio52290, AudioItem audioitem)
    {
        owner = radio52290;
        item = audioitem;
    }
}
