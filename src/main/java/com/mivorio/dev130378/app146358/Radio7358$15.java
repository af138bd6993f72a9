/*
 * Passes StreamInfoTask results to the activity: stream info goes to showTrackInfo, and the HTML
 * of errors -3 and -1 is stored in lastBadHtml.
 */
package com.mivorio.dev130378.app146358;

/**
 * Listener invoked for StreamInfoTask.
 */
final class Radio7358$15 implements StreamInfoTask.FetchListener {
    final Radio7358 activity;
    final AudioItem item;

    Radio7358$15(Radio7358 activity, AudioItem audioItem) {
    this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo data) {
        activity.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String html, int errorNum){
        // only error codes -3 and -1 keep the returned HTML
        if (errorNum != -3 && errorNum != -1) {
            return;
        }
        // Replaces any HTML kept from an earlier error.
        activity.lastBadHtml = html;
    }
}
