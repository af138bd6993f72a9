/*
 * Fills Radio31894's track-info fields for one audio item when its TrackInfo arrives, after
 * removing dialog 3. Title and description come from the item, while artist, album and year come
 * from the result or are blank when it is null. The views are refreshed before dialog 2 opens.
 */
package com.mivorio.dev130378.app146358;

final class Radio31894$16 implements TrackInfoListener {
  final Radio31894 outer;

  Radio31894$16(Radio31894 radio31894, AudioItem audioitem) {
    outer = radio31894;
    item = audioitem;
  }
  @Override
    public final void onTrackInfo(TrackInfo result) {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    if (result != null) {
      outer.trackInfoArtist = result.artist;
      outer.trackInfoAlbum = result.album;
      outer.trackInfoYear = result.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoView();
    outer.showDialog(2);
  }

  final AudioItem item;
}
