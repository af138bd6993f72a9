package com.mivorio.dev130378.app146358;

final class Radio31893$17 implements Runnable {
    final Radio31893 this$0;
    final AudioItem val$item;

    Radio31893$17(Radio31893 radio31893, AudioItem audioitem) {
        this.this$0 = radio31893;
        this.val$item = audioitem;
    }

    /**
     * This shows the item's own title and description with no looked-up details. Here
     * prepareTrackInfoDialog runs before the fields are filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
