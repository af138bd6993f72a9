/*
 * Fills the radio screen's track-info fields when a lookup for one track completes, then shows the
 * track-info dialog. Title and description always come from the track; artist, album and year come
 * from the result or are blank when it is null.
 */
package com.mivorio.dev130378.app146358;

final class Radio5602$16
  implements TrackInfoListener
{
  final Radio5602 radio;
  final AudioItem track;

  Radio5602$16(Radio5602 paramRadio5602, AudioItem paramAudioItem)
  {
    this.radio = paramRadio5602;
    this.track = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfoState();
    // Track-info state is cleared first, so no field from an earlier track survives into this one.
    this.radio.trackInfoTitle = this.track.title;
    if (paramTrackInfo != null)
    {
      this.radio.trackInfoArtist = paramTrackInfo.artist;
      this.radio.trackInfoAlbum = paramTrackInfo.album;
      this.radio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Not set from the result, so it is always blank here.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.track.description;
    // Fields are set before the display update and dialog preparation, which read them.
    this.radio.updateTrackInfoDisplay();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
