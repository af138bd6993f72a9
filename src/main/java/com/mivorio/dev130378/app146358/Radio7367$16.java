package com.mivorio.dev130378.app146358;

final class Radio7367$16 implements TrackInfoListener {

    final Radio7367 this$0;

    final AudioItem item;

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ){
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = item.title;
        if(trackInfo != null){
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoDisplay();
        // Set, together with the dialog preparation, before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

     Radio7367$16( Radio7367 radio7367 , AudioItem item ) {
        this$0 = radio7367;
        this.item = item;

    }
}
