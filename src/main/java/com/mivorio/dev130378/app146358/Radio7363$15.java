/*
 * Receives the result of a stream-info fetch for one audio item and passes a successful result,
 * with that item, to the activity's showTrackInfo.
 */
package com.mivorio.dev130378.app146358;

final class Radio7363$15 implements StreamInfoTask.FetchListener
{

    final Radio7363 activity;
    final AudioItem item;

    Radio7363$15(Radio7363 radio7363, AudioItem audioItem)
    {
        activity = radio7363;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String response, int errorCode)
    {
        switch (errorCode)
        {
        // Only codes -3 and -1 keep the response text in the activity's lastBadHtml; any other
        // code is ignored.
        case -3:
        case -1:
            activity.lastBadHtml = response;
            break;

        default:
            return;
        }
    }
}
