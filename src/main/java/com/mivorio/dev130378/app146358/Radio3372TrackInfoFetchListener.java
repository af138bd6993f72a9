/*
 * Passes a StreamInfoTask fetch result on to Radio3372. A success goes to showTrackInfo together
 * with the AudioItem captured at construction, and some failures keep the response HTML on the
 * activity.
 */
package com.mivorio.dev130378.app146358;

final class Radio3372TrackInfoFetchListener implements StreamInfoTask.FetchListener
{
    final Radio3372 outer;
    final AudioItem item;

    Radio3372TrackInfoFetchListener(Radio3372 arg1, AudioItem arg2)
    {
        super();
        outer = arg1;
        item = arg2;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // The fetched info is paired with the item captured at construction, not with any item
        // Radio3372 holds now.
        outer.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Any other code is ignored.
        switch(responseCode) {
            case -3:{
                outer.lastBad7Html = html;
                break;
            }
            case -1:{
                outer.lastBad7Html = html;
                break;
            }
            // Any other code leaves lastBad7Html holding whatever it held before.
            default:{
                break;
            }

        }

    }
}
