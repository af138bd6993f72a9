package com.mivorio.dev130378.app146358;

final class Radio31885$15 implements StreamInfoTask.FetchListener
{
	final AudioItem val$item;
	final /* synthetic */ Radio31885 this$0;

	Radio31885$15(Radio31885 radio, AudioItem item)
	{
		val$item = item;
		this$0 = radio;
	}

	@Override
	public final void onError(String page, int errorCode) {
		// Only error codes -3 and -1 keep the fetched page in lastBadHtml. Other errors are
		// ignored.
		switch (errorCode)
		{
			case -3:
			case -1:
				this$0.lastBadHtml = page;
                break;
        }
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		this$0.onTrackInfoReady(val$item, info);
	}
}
