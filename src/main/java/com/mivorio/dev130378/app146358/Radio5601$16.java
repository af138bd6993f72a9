package com.mivorio.dev130378.app146358;

final class Radio5601$16 implements TrackInfoListener {
    final Radio5601 this$0;
    final AudioItem val$a;

    Radio5601$16(Radio5601 radio5601, AudioItem audioitem) {
        this$0 = radio5601;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open at once.
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackTitle = val$a.title;
        // Null track info still opens dialog 2. Artist, album and year are blanked so values from
        // the previous track are not shown.
        if(info != null) {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$a.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
