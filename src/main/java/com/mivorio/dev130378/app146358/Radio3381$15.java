/*
 * Hands a fetched StreamInfo and its item to the owner's showTrackInfo; on error codes -3 or -1 it
 * keeps the HTML in owner.lastBadHtml and ignores any other code.
 */
package com.mivorio.dev130378.app146358;

final class Radio3381$15 implements StreamInfoTask.FetchListener {
	
    final Radio3381 owner;
    final AudioItem item;

    Radio3381$15(final Radio3381 radio, final AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String expandedHtml, final int responseCode) {
        switch (responseCode) {
	        case -3:
	        case -1:
	            owner.lastBadHtml = expandedHtml;
	            break;
        }
    }
}
