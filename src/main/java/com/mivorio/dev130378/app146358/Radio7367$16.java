/*
 * Fills Radio7367's track-info fields for one AudioItem from a TrackInfo callback, then opens
 * dialog 2 after removing dialog 3. Title and description come from the item; artist, album and
 * year come from the result, or are blank when it is null; the Shoutcast field is cleared.
 */
package com.mivorio.dev130378.app146358;

final class Radio7367$16 implements TrackInfoListener {

    final Radio7367 radio;

    final AudioItem item;

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ){
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null){
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

     Radio7367$16( Radio7367 radio7367 , AudioItem item ) {
        radio = radio7367;
        this.item = item;

    }
}
