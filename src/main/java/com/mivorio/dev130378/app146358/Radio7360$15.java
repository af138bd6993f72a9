/*
 * Handles the stream-info fetch for one audio item: on success it passes the item and the info to
 * the radio's callShowTrackInfo, and on error codes -3 or -1 it records the URL in lastBadHtml.
 */
package com.mivorio.dev130378.app146358;

final class Radio7360$15 implements StreamInfoTask.FetchListener {
    private final Radio7360 radio;
    private final AudioItem item;
    Radio7360$15(Radio7360 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }
    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.callShowTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = url;
        }
    }
}
