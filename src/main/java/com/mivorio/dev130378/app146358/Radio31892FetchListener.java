/*
 * StreamInfoTask callback: on success it hands the item and stream info to the owner's
 * showTrackInfo; on error it may keep the returned HTML, depending on the code.
 */
package com.mivorio.dev130378.app146358;

final class Radio31892FetchListener implements StreamInfoTask.FetchListener
{
	final Radio31892 owner;

	final AudioItem item;

	Radio31892FetchListener(Radio31892 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int charset)
	{
		// Only the -3 and -1 codes keep the returned text.
		if (charset == -3 || charset == -1)
			owner.lastBadHtml = html;
	}
}
