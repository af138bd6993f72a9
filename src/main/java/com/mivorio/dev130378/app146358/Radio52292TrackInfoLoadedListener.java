/*
 * Takes the result of a track info lookup for one item and copies it into the owner's shared track
 * fields. Title and description come from the item, and artist, album and year come from the
 * result. Dialog 3 and the owner's last dialog are removed and stopHandlerTrackInfo is called
 * before dialog 2 is shown, so that dialog opens alone over the new values.
 */
package com.mivorio.dev130378.app146358;

/**
 * Fills the owner's track fields for the item and then shows dialog 2.
 */
final class Radio52292TrackInfoLoadedListener implements TrackInfoListener
{
    final AudioItem item;
    final Radio52292 owner;

    Radio52292TrackInfoLoadedListener(final Radio52292 r, final AudioItem i)
    {
        owner = r;
        item = i;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.removeLastDialog();
        owner.trackTitle = item.title;
        // A null result blanks artist, album and year so values from the previous track are not
        // shown.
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
        owner.setAmazonUrl();
        owner.showingTrackInfo = true;
        owner.stopHandlerTrackInfo();
        // All fields are set before this so the dialog reads the new track.
        owner.showDialog(2);
    }
}
