/*
 * Callback that receives looked-up track info for an audio item and fills the activity's
 * track-info fields before showing dialog 2. The title and description always come from the item,
 * while artist, album and year come from the result.
 */
package com.mivorio.dev130378.app146358;

final class TrackInfoResultListener implements TrackInfoListener {
   final Radio19657 radio;
   final AudioItem item;

   TrackInfoResultListener(Radio19657 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo) {
      radio.removeDialog(3);
      radio.clearTrackInfoDialog();

      radio.trackInfoTitle = item.title;
      // A null result leaves artist, album and year as empty strings instead of dereferencing
      // null.
      if (trackInfo != null) {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      // The shoutcast field is cleared on every path, since the result never supplies it.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.refreshTrackInfoViews();

      radio.showingTrackInfo = true;
      radio.hideLoadingState();
      radio.showDialog(2);
   }
}
