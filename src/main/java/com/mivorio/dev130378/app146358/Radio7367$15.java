/*
 * Receives the result of a stream-info fetch for one AudioItem on behalf of Radio7367: success
 * shows the track info for that item, and errors of type -1 or -3 keep the returned HTML in
 * lastBadHtml, while other types are ignored.
 */
package com.mivorio.dev130378.app146358;

final class Radio7367$15 implements StreamInfoTask.FetchListener {

    final Radio7367 radio;

    final AudioItem item;

    @Override
    public final void onStreamInfo( StreamInfo streamInfo ){ radio.showTrackInfo(item,streamInfo); }

    @Override
    public final void onError( java.lang.String html , int errorType ){

        switch (errorType){

            case -1:
            case -3:
                radio.lastBadHtml = html;
                break;

            default:
                break;

        }
    }
    
     Radio7367$15( Radio7367 radio7367 , AudioItem item ) {
        radio = radio7367;
        this.item = item;
    } 
}
