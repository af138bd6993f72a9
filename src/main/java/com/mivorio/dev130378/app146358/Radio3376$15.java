package com.mivorio.dev130378.app146358;

final class Radio3376$15 implements StreamInfoTask.FetchListener {
    private final Radio3376 radio;
    private final AudioItem item;

    Radio3376$15(Radio3376 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String contentString, int error) {
        // Only error codes -3 and -1 keep the returned content. Every error shows the item without stream details.
        if (error == -3 || error == -1)
        radio.lastBadHtml = contentString;
        radio.showTrackInfo(item, StreamInfo.empty());
    }
}
