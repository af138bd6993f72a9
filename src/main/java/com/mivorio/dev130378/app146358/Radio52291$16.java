package com.mivorio.dev130378.app146358;

final class Radio52291$16
implements TrackInfoListener {
    final Radio52291 this$0;
    final AudioItem val$item;

    Radio52291$16(Radio52291 radio52291, AudioItem audioItem) {
        this.this$0 = radio52291;
        this.val$item = audioItem;
    }

    /**
     * Closes dialog 3 and opens dialog 2 with the fields below. Title and description always come
     * from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year become empty strings rather than keeping
        // older values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whatever the track info holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearGettingTrackInfoItem();
        this.this$0.showDialog(2);
    }
}
