package com.mivorio.dev130378.app146358;

/**
 * Passes StreamInfoTask results on to Radio3377, sending a fetched StreamInfo to showTrackInfo
 * along with the AudioItem captured at construction.
 */
final class Radio3377StreamInfoFetchListener implements StreamInfoTask.FetchListener {
    final Radio3377 radio;
    final AudioItem item;
    Radio3377StreamInfoFetchListener(Radio3377 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // The item comes from construction, so the result is tied to the request that made this
        // listener.
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int ierr) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml. Other errors are
        // ignored.
        if (ierr == -3 || ierr == -1)
            radio.lastBadHtml = s;
    }
}
