/*
 * Passes a stream-info fetch for one audio item back to the owning Radio7368: a result goes to
 * showTrackInfo, and for error codes -3 and -1 the raw response is kept in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev130378.app146358;

final class Radio7368_StreamInfoListener implements StreamInfoTask.FetchListener
{
	final Radio7368 owner;
	final AudioItem item;

	Radio7368_StreamInfoListener(Radio7368 radio, AudioItem audioItem)
	{
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		this.owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String response, int code)
	{
		// Only these error codes keep the response.
		if (code != -3 && code != -1)
		{
			return;
		}
		this.owner.lastBadHtml = response;
	}
}
