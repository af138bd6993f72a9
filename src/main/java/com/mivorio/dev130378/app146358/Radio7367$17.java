/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3
 * and blanking artist, album, year and Shoutcast. Unlike the TrackInfo listener, it calls
 * prepareTrackInfoDialog before setting the fields.
 */
package com.mivorio.dev130378.app146358;

final class Radio7367$17 implements Runnable {

    final Radio7367 radio;

    final AudioItem item;

    @Override
    public final void run(){
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

     Radio7367$17( Radio7367 radio7367 , AudioItem item ) {
        radio = radio7367;
        this.item = item;

    }
}
