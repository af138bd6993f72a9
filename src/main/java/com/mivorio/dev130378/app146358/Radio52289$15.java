/*
 * Receives the result of a stream info fetch for one AudioItem. On success it shows the info for
 * that item on the Radio52289; on an error it may store the message in lastBadHtml.
 */
package com.mivorio.dev130378.app146358;

final class Radio52289$15 implements StreamInfoTask.FetchListener
{
  final Radio52289 radio;
  final AudioItem item;
  
  Radio52289$15(Radio52289 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    radio.showTrackInfo(item, streamInfo);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // only the messages for codes -3 and -1 are kept
    if ((code == -3) || (code == -1)) {
      radio.lastBadHtml = message;
    }
  }
}
