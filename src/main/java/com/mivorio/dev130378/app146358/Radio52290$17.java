package com.mivorio.dev130378.app146358;

// Anonymous runnable class of Radio52290
final class Radio52290$17
    implements Runnable
{
    final Radio52290 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fills the fields the same way as a lookup with no result, but clearPendingItem runs before
        // the fields are set instead of after.
        owner.removeDialog(3);
        owner.clearPendingTask();
        owner.clearPendingItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio52290$17(Radio52290 radio52290, AudioItem audioitem)
    {
        owner = radio52290;
        item = audioitem;
    }
}
