/*
 * Passes the result of a stream info fetch for one item back to its Radio19657 screen. A success
 * goes to showTrackInfo with the item fixed at construction, and a failure can at most keep its
 * HTML.
 */
package com.mivorio.dev130378.app146358;

final class Radio19657StreamInfoFetchListener implements StreamInfoTask.FetchListener {
   final Radio19657 radio;
   final AudioItem item;

   Radio19657StreamInfoFetchListener(Radio19657 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      radio.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String badHtml, int errorCode) {
      // Only error codes -3 and -1 keep the failing HTML on radio.lastBadHtml. Any other error is
      // ignored.
      if ((errorCode == -3)
            || (errorCode == -1)) {
         radio.lastBadHtml = badHtml;
      }
   }
}
