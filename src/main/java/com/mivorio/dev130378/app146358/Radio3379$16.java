package com.mivorio.dev130378.app146358;

final class Radio3379$16 implements TrackInfoListener {
    final Radio3379 this$0;
    final AudioItem item;

    Radio3379$16(com.mivorio.dev130378.app146358.Radio3379 radio3379, AudioItem audioitem)
    {
        this$0 = radio3379;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackTitle = item.title;
        if (trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Shoutcast info is always cleared here.
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.startRefreshSpinner();
        this$0.showingTrackInfo = true;
        // The list position is saved before the dialog opens.
        this$0.saveListPosition();
        this$0.showDialog(2);
    }
}
