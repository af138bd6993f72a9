/*
 * Receives the outcome of a stream info fetch for one AudioItem: success hands the item and info
 * to showTrackInfo, and error codes -3 and -1 keep the error text in lastBadHtml.
 */
package com.mivorio.dev130378.app146358;

final class Radio5601$15 implements StreamInfoTask.FetchListener {
    final Radio5601 radio;
    final AudioItem item;

    Radio5601$15(Radio5601 radio5601, AudioItem audioitem) {
        radio = radio5601;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                radio.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
}
