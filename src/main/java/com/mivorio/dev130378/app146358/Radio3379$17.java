package com.mivorio.dev130378.app146358;

final class Radio3379$17 implements Runnable {
    final Radio3379 this$0;
    final AudioItem item;

    Radio3379$17(com.mivorio.dev130378.app146358.Radio3379 radio3379, AudioItem audioitem)
    {
        this$0 = radio3379;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.saveListPosition();
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.startRefreshSpinner();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
