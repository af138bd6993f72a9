/*
 * Receives the stream-info lookup for one track: a result is handed to the radio screen to show
 * with that track, and errors with code -3 or -1 keep their message text in the radio's
 * lastBadHtml field, while other codes are ignored.
 */
package com.mivorio.dev130378.app146358;

final class Radio5602$15
  implements StreamInfoTask.FetchListener
{
  final Radio5602 radio;
  final AudioItem track;

  Radio5602$15(Radio5602 paramRadio5602, AudioItem paramAudioItem)
  {
    this.radio = paramRadio5602;
    this.track = paramAudioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    this.radio.showTrackInfo(this.track, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}
