/*
 * Callback for a stream-info fetch that passes the result, together with the audio item captured
 * at construction, to the owner's showTrackInfo.
 */
package com.mivorio.dev130378.app146358;

final class Radio7364StreamInfoListener implements StreamInfoTask.FetchListener {

    final Radio7364 owner;
    final AudioItem item;

    Radio7364StreamInfoListener(Radio7364 radio7364, AudioItem nowPlayingTitle)
    {
        owner = radio7364;
        item = nowPlayingTitle;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -1 and -3 keep the returned HTML in lastBadHtml; every other code is
        // ignored.
        switch (errorCode) {
            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
