package com.mivorio.dev130378.app146358;

final class Radio5601$15 implements StreamInfoTask.FetchListener {
    final Radio5601 this$0;
    final AudioItem val$a;

    Radio5601$15(Radio5601 radio5601, AudioItem audioitem) {
        this$0 = radio5601;
        val$a = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml. All other codes are
        // ignored.
        switch (i) {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this$0.showTrackInfo(val$a, streamInfo);
    }
}
