/*
 * Callback for one audio item's stream-info fetch: on success the outer Radio7355 loads track info
 * for that item from the result, and on error only codes -3 and -1 keep the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev130378.app146358;

final class Radio7355$15 implements StreamInfoTask.FetchListener
{

    final Radio7355 outer;
    final AudioItem item;

    Radio7355$15(Radio7355 radio7355, AudioItem audioitem)
    {
        outer = radio7355;
        item = audioitem;
    }

	@Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.loadTrackInfo(item, streaminfo);
    }

	@Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = html;
    }
}
