/*
 * Stream-info callback for one audio item: it asks the activity to show that item's track info,
 * and on error types -3 or -1 it records the failing URL in the activity's lastBadHtml.
 */
package com.mivorio.dev130378.app146358;

final class Radio7365$15 implements StreamInfoTask.FetchListener {

    final Radio7365 activity;

    final AudioItem item;

    Radio7365$15(Radio7365 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int errorType) {
        if (errorType == -3 || errorType == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
