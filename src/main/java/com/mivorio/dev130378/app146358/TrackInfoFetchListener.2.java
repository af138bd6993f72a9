package com.mivorio.dev130378.app146358;

final class TrackInfoFetchListener implements StreamInfoFetcher.FetchListener
{
    final Radio3372 outer;
    final AudioItem item;

    TrackInfoFetchListener(Radio3372 arg1, AudioItem arg2)
    {
        super();
        outer = arg1;
        item = arg2;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        outer.showTrackInfoDialog(item, streamInfo);
    }

    @Override
    public final void onFetchError(String html, int responseCode)
    {
        // Only codes -3 and -1 keep the returned html in lastBadHtml. Any other code is ignored.
        switch(responseCode) {
            case -3:{
                outer.lastBadHtml = html;
                break;
            }
            case -1:{
                outer.lastBadHtml = html;
                break;
            }
            default:{
                break;
            }

        }

    }
}
