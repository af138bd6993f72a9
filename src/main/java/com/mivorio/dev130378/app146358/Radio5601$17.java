package com.mivorio.dev130378.app146358;

final class Radio5601$17 implements Runnable {
    final Radio5601 this$0;
    final AudioItem val$a;

    Radio5601$17(Radio5601 radio5601, AudioItem audioitem) {
        this$0 = radio5601;
        val$a = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.prepareTrackInfoDialog();
        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
