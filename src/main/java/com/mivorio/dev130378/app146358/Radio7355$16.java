/*
 * Fills the outer Radio7355's track-info fields when info for one audio item arrives, then swaps
 * dialogs. Title and description always come from the item; artist, album and year come from the
 * TrackInfo, or are blanked when it is null, and the shoutcast field is always cleared. Dialog 3
 * and the pending load are removed first, and dialog 2 is shown only after the view has been
 * refreshed.
 */
package com.mivorio.dev130378.app146358;

final class Radio7355$16 implements TrackInfoListener
{

    final Radio7355 outer;
    final AudioItem item;

    Radio7355$16(Radio7355 radio7355, AudioItem audioitem)
    {
        outer = radio7355;
        item = audioitem;
    }

	@Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3 );
        outer.cancelTrackInfoLoad();
        outer.trackTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackInfoView();
        outer.showingTrackInfo = true;
        outer.hideTrackInfoProgress();
        outer.showDialog(2 );
    }
}
