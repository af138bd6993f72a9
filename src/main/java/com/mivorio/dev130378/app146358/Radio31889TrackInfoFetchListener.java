/*
 * Adapts StreamInfoTask callbacks for a Radio31889 owner. A result goes to showTrackInfoDialog
 * with the item given at construction, and a failure can only change lastBadHtml.
 */
package com.mivorio.dev130378.app146358;

/**
 * Routes the stream info fetch result to the owner for this item.
 */
final class Radio31889TrackInfoFetchListener implements StreamInfoTask.FetchListener
{

	/**
	 * Each listener is bound to one owner and one item, so a new one is made for each fetch.
	 */
	final Radio31889 owner;
	final AudioItem item;

	Radio31889TrackInfoFetchListener(Radio31889 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onStreamInfo(StreamInfo result)
	{
        owner.showTrackInfoDialog(item, result);
	}

	@Override
	public void onError(String html, int errorCode)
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
