/*
 * Runnable that fills the activity's track-info fields from the audio item alone, then shows
 * dialog 2.
 */
package com.mivorio.dev130378.app146358;

final class ShowTrackInfoTask implements Runnable {
   final Radio19657 radio;
   final AudioItem item;

   ShowTrackInfoTask(Radio19657 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      radio.clearTrackInfoDialog();

      radio.hideLoadingState();
      radio.trackInfoTitle = item.title;
      // Artist, album, year and shoutcast are set to empty strings, so values left from an earlier
      // track are not kept.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // The refresh runs only after all six fields are assigned.
      radio.refreshTrackInfoViews();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
