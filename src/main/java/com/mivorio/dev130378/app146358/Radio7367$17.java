package com.mivorio.dev130378.app146358;

final class Radio7367$17 implements Runnable {

    final Radio7367 this$0;

    final AudioItem item;

    @Override
    public final void run(){
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoDisplay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

     Radio7367$17( Radio7367 radio7367 , AudioItem item ) {
        this$0 = radio7367;
        this.item = item;

    }
}
