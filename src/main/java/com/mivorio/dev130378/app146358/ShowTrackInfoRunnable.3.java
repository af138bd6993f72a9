package com.mivorio.dev130378.app146358;

/**
 * Shows the track dialog using only the item's title and description, blanking the other fields.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Radio52292 owner;

    ShowTrackInfoRunnable(final Radio52292 r, final AudioItem i)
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
        owner.trackGenre = "";
        owner.trackNotes = "";
        owner.trackDescription = item.description;
        owner.setAmazonUrl();
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
    }
}
