/*
 * Callback for a stream info fetch for one AudioItem: a result is shown as that item's track info,
 * and errors with code -3 or -1 keep their text in lastBadHtml.
 */
package com.mivorio.dev130378.app146358;

final class Radio31893$15 implements StreamInfoTask.FetchListener {
    final Radio31893 radio;
    final AudioItem item;

    Radio31893$15(Radio31893 radio31893, AudioItem audioitem) {
        this.radio = radio31893;
        this.item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String errText, int code) {
        // Any other error code is ignored.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = errText;
        }
    }
}
