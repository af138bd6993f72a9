/*
 * Closes Radio52292's dialog 3 and previous dialog and stops its track-info handler, then loads
 * the track fields from the AudioItem and opens dialog 2.
 */
package com.mivorio.dev130378.app146358;

/**
 * Shows the track dialog using only the item's title and description, blanking the other fields.
 */
final class Radio52292ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Radio52292 owner;

    Radio52292ShowTrackInfoRunnable(final Radio52292 r, final AudioItem i)
    {
        owner = r;
        item = i;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);
        owner.removeLastDialog();
        owner.stopHandlerTrackInfo();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Runs after the track fields are assigned, so it works from the new title and
        // description.
        owner.setAmazonUrl();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
