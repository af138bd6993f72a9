package com.mivorio.dev130378.app146358;

final class Radio5602$17
  implements Runnable
{
  final Radio5602 this$0;
  final AudioItem val$track;

  Radio5602$17(Radio5602 paramRadio5602, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio5602;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Fallback with no fetched info. Unlike the listener path, the dialog is prepared before the
    // fields are filled.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfoState();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$track.title;
    // Every field not taken from the track is empty.
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    this.this$0.updateTrackInfoDisplay();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
