package com.mivorio.dev130378.app146358;

/**
 * Receives the result of a stream info fetch for one item.
 */
final class Radio31883$15 implements StreamInfoTask.FetchListener
{
  final Radio31883 radio;
  final AudioItem item;

  Radio31883$15(Radio31883 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo paramStreamInfo)
  {
    this.radio.showTrackInfo(this.item, paramStreamInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml. Every error shows the item without stream details.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
    this.radio.showTrackInfo(this.item, StreamInfo.empty());
  }
}
