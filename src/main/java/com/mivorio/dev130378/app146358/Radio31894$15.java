/*
 * Listener for one audio item's stream-info fetch. A result makes Radio31894 show that item's
 * track info, and an error with code -3 or -1 stores the message in lastBadHtml.
 */
package com.mivorio.dev130378.app146358;

final class Radio31894$15 implements StreamInfoTask.FetchListener {
  final Radio31894 outer;

  Radio31894$15(Radio31894 outer, AudioItem audioitem) {
    this.outer = outer;
    item = audioitem;
  }
  @Override
    public final void onError(String errorMessage, int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
        outer.lastBadHtml = errorMessage;
    }
  }
  @Override
    public final void onStreamInfo(StreamInfo result) {
    outer.showTrackInfo(item, result);
  }

  final AudioItem item;
}
