package com.mivorio.dev130378.app146358;

final class Radio52291$17
implements Runnable {
    final Radio52291 this$0;
    final AudioItem val$item;

    Radio52291$17(Radio52291 radio52291, AudioItem audioItem) {
        this.this$0 = radio52291;
        this.val$item = audioItem;
    }

    /**
     * Fills the fields from the item alone, leaving artist, album and year empty. Unlike
     * Radio52291$16, clearGettingTrackInfoItem runs before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoTask();
        this.this$0.clearGettingTrackInfoItem();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
