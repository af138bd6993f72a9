package com.mivorio.dev130378.app146358;

final class Radio52291$17
implements Runnable {
    final Radio52291 radio;
    final AudioItem item;

    Radio52291$17(Radio52291 radio52291, AudioItem audioItem) {
        this.radio = radio52291;
        this.item = audioItem;
    }

    /**
     * Fills the fields from the item alone, leaving artist, album and year empty. Unlike
     * Radio52291$16, clearGettingTrackInfoItem runs before the fields are set.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoTask();
        this.radio.clearGettingTrackInfoItem();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
