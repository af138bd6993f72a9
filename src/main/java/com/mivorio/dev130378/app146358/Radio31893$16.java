package com.mivorio.dev130378.app146358;

final class Radio31893$16 implements TrackInfoListener {
    final Radio31893 this$0;
    final AudioItem val$item;

    Radio31893$16(Radio31893 radio31893, AudioItem audioitem) {
        this.this$0 = radio31893;
        this.val$item = audioitem;
    }

    /**
     * A null trackInfo leaves artist, album and year empty. Dialog 3 is removed before dialog 2 is
     * shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for playlist items, whether or not info was found.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
