package com.mivorio.dev130378.app146358;

final class Radio5602$16
  implements TrackInfoListener
{
  final Radio5602 this$0;
  final AudioItem val$track;

  Radio5602$16(Radio5602 paramRadio5602, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio5602;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. A null result leaves artist, album and year
    // empty; title and description always come from the track.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
    this.this$0.trackInfoTitle = this.val$track.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, whatever the result.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.updateTrackInfoDisplay();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
