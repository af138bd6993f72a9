/*
 * Callback for StreamInfoTask: fetched stream info goes to Radio3380.showTrackInfo together with
 * the item. An error keeps the returned HTML only for codes -3 and -1.
 */
package com.mivorio.dev130378.app146358;

final class Radio3380StreamInfoCallback implements StreamInfoTask.FetchListener {
	final Radio3380 mRadio;
	final AudioItem mItem;

	Radio3380StreamInfoCallback(Radio3380 radio, AudioItem item) {
		mRadio = radio;
		mItem = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		mRadio.showTrackInfo(mItem, info);
	}

	@Override
	public final void onError(String html, int responseCode) {
		// Any other response code leaves lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1) {
			mRadio.lastBadHtml = html;
		}
	}
}
