package com.mivorio.dev130378.app146358;

/**
 * Routes the stream info fetch result to the owner for this item.
 */
final class TrackInfoFetchListener implements StreamInfoFetcher.FetchListener
{

	final Radio31889 owner;
	final AudioItem item;

	TrackInfoFetchListener(Radio31889 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onFetched(StreamInfo result)
	{
        owner.showTrackInfoDialog(item, result);
	}

	@Override
	public void onFetchFailed(String html, int errorCode)
	{
    	// Only error codes -3 and -1 keep the html. All other codes are ignored.
    	switch (errorCode)
    	{
            case -3:
            case -1:
	    		// keep the html from the failed fetch so that it can be referred to later
	    		owner.lastBadHtml = html;
	            break;
    	}

	}

}
