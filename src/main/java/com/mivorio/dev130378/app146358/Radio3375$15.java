/*
 * Passes fetched stream info for one AudioItem to Radio3375.showTrackInfo; on an error it keeps
 * the HTML in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev130378.app146358;

final class Radio3375$15 implements StreamInfoTask.FetchListener {
    final Radio3375 radio;
    final AudioItem item;
    
    Radio3375$15(Radio3375 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo terms) {
        this.radio.showTrackInfo(this.item, terms);
    }
    
    @Override
    public final void onError(String html, int error) {
        // Any other error code is ignored.
        switch(error) {
            case -3:
            case -1: {
                this.radio.lastBadHtml = html;
            }
        }
    }
}
