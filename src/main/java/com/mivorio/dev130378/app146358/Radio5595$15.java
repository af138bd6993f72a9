package com.mivorio.dev130378.app146358;

final class Radio5595$15 implements StreamInfoTask.FetchListener {
    final Radio5595 outer;
    final AudioItem item;

    Radio5595$15(Radio5595 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onError(String playlist, int audioStreamType) {
        // Only the two stream types tested here store the playlist text; every other type leaves
        // lastBadHtml unchanged.
        if (audioStreamType == -3 || audioStreamType == -1) {
            outer.lastBadHtml = playlist;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        outer.showTrackInfo(item, info);
    }
}
