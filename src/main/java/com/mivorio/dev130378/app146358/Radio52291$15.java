package com.mivorio.dev130378.app146358;

/**
 * Callback for an expansion of item.
 */
final class Radio52291$15
implements StreamInfoTask.FetchListener {
    final Radio52291 radio;
    final AudioItem item;

    Radio52291$15(Radio52291 radio52291, AudioItem audioItem) {
        this.radio = radio52291;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo expandResult) {
        this.radio.showTrackInfo(this.item, expandResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL in lastBad7Html. Every error shows the item without stream details.
        switch (errorCode) {
            case -3: 
            case -1: {
                this.radio.lastBad7Html = url;
            }
        }
        this.radio.showTrackInfo(this.item, StreamInfo.empty());
    }
}
